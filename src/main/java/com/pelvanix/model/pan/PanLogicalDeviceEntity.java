package com.pelvanix.model.pan;

public class PanLogicalDeviceEntity extends PanEntity {
    private PanLogicalDevice entity;

    public PanLogicalDevice getEntity() {
        return entity;
    }

    public void setEntity(PanLogicalDevice entity) {
        this.entity = entity;
    }
}
