package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanInterfaceSwitchPortEntity extends PanEntity {
    private PanInterfaceSwitchPort entity;

    public PanInterfaceSwitchPort getEntity() {
        return entity;
    }

    public void setEntity(PanInterfaceSwitchPort entity) {
        this.entity = entity;
    }
}
