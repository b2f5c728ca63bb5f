package com.pelvanix.model.pan;

public class PanAddressbaseEntity extends PanEntity {
    private PanAddressbase entity;

    public PanAddressbase getEntity() {
        return entity;
    }

    public void setEntity(PanAddressbase entity) {
        this.entity = entity;
    }
}
