package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanLogicalDeviceEntity extends PanEntity {
    private PanLogicalDevice entity;

    public PanLogicalDevice getEntity() {
        return entity;
    }

    public void setEntity(PanLogicalDevice entity) {
        this.entity = entity;
    }
}
