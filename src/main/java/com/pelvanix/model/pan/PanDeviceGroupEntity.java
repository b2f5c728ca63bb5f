package com.pelvanix.model.pan;

public class PanDeviceGroupEntity extends PanEntity {
    private PanDeviceGroup entity;

    public PanDeviceGroup getEntity() {
        return entity;
    }

    public void setEntity(PanDeviceGroup entity) {
        this.entity = entity;
    }
}
