package com.pelvanix.model.pan;

public class PanInterfaceEntity extends PanEntity {
    private PanInterface entity;

    public PanInterface getEntity() {
        return entity;
    }

    public void setEntity(PanInterface entity) {
        this.entity = entity;
    }
}
