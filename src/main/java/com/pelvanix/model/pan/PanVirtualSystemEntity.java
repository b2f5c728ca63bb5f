package com.pelvanix.model.pan;

public class PanVirtualSystemEntity extends PanEntity {
    private PanVirtualSystem entity;

    public PanVirtualSystem getEntity() {
        return entity;
    }

    public void setEntity(PanVirtualSystem entity) {
        this.entity = entity;
    }
}
