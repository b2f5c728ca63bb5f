package com.pelvanix.model.pan;

public class PanZoneEntity extends PanEntity {
    private PanZone entity;

    public PanZone getEntity() {
        return entity;
    }

    public void setEntity(PanZone entity) {
        this.entity = entity;
    }
}
