package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanInterfaceEntity extends PanEntity {
    private PanInterface entity;

    public PanInterface getEntity() {
        return entity;
    }

    public void setEntity(PanInterface entity) {
        this.entity = entity;
    }
}
