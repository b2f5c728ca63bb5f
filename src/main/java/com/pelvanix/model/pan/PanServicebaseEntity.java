package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanServicebaseEntity extends PanEntity {
    private PanServicebase entity;

    public PanServicebase getEntity() {
        return entity;
    }

    public void setEntity(PanServicebase entity) {
        this.entity = entity;
    }
}
