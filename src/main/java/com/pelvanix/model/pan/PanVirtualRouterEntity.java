package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanVirtualRouterEntity extends PanEntity {
    private PanVirtualRouter entity;

    public PanVirtualRouter getEntity() {
        return entity;
    }

    public void setEntity(PanVirtualRouter entity) {
        this.entity = entity;
    }
}
