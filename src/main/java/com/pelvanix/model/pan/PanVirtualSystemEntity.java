package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanVirtualSystemEntity extends PanEntity {
    private PanVirtualSystem entity;

    public PanVirtualSystem getEntity() {
        return entity;
    }

    public void setEntity(PanVirtualSystem entity) {
        this.entity = entity;
    }
}
