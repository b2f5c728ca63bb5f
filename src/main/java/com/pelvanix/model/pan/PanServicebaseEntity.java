package com.pelvanix.model.pan;

public class PanServicebaseEntity extends PanEntity {
    private PanServicebase entity;

    public PanServicebase getEntity() {
        return entity;
    }

    public void setEntity(PanServicebase entity) {
        this.entity = entity;
    }
}
