package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanFirewallEntity extends PanEntity {
    private PanFirewall entity;

    public PanFirewall getEntity() {
        return entity;
    }

    public void setEntity(PanFirewall entity) {
        this.entity = entity;
    }
}
