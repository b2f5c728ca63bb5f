package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanZoneEntity extends PanEntity {
    private PanZone entity;

    public PanZone getEntity() {
        return entity;
    }

    public void setEntity(PanZone entity) {
        this.entity = entity;
    }
}
