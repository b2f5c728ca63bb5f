package com.pelvanix.model.pan;

public class PanDeviceEntity extends PanEntity {
    private PanDevice entity;

    public PanDevice getEntity() {
        return entity;
    }

    public void setEntity(PanDevice entity) {
        this.entity = entity;
    }
}
