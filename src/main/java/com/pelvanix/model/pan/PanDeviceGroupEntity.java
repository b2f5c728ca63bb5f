package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanDeviceGroupEntity extends PanEntity {
    private PanDeviceGroup entity;

    public PanDeviceGroup getEntity() {
        return entity;
    }

    public void setEntity(PanDeviceGroup entity) {
        this.entity = entity;
    }
}
