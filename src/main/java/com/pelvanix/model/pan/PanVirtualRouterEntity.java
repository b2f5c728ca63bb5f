package com.pelvanix.model.pan;

public class PanVirtualRouterEntity extends PanEntity {
    private PanVirtualRouter entity;

    public PanVirtualRouter getEntity() {
        return entity;
    }

    public void setEntity(PanVirtualRouter entity) {
        this.entity = entity;
    }
}
