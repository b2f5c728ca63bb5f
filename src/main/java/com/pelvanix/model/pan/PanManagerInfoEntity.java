package com.pelvanix.model.pan;

public class PanManagerInfoEntity extends PanEntity {
    private PanManagerInfo entity;

    public PanManagerInfo getEntity() {
        return entity;
    }

    public void setEntity(PanManagerInfo entity) {
        this.entity = entity;
    }
}
