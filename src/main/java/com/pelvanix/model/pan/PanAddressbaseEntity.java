package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanAddressbaseEntity extends PanEntity {
    private PanAddressbase entity;

    public PanAddressbase getEntity() {
        return entity;
    }

    public void setEntity(PanAddressbase entity) {
        this.entity = entity;
    }
}
