package com.pelvanix.model.pan;

public class PanFirewallEntity extends PanEntity {
    private PanFirewall entity;

    public PanFirewall getEntity() {
        return entity;
    }

    public void setEntity(PanFirewall entity) {
        this.entity = entity;
    }
}
