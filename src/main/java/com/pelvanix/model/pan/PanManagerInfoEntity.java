package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanManagerInfoEntity extends PanEntity {
    private PanManagerInfo entity;

    public PanManagerInfo getEntity() {
        return entity;
    }

    public void setEntity(PanManagerInfo entity) {
        this.entity = entity;
    }
}
