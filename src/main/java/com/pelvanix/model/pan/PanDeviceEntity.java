package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanDeviceEntity extends PanEntity {
    private PanDevice entity;

    public PanDevice getEntity() {
        return entity;
    }

    public void setEntity(PanDevice entity) {
        this.entity = entity;
    }
}
