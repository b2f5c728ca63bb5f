package com.pelvanix.model.pan;

public class PanInterfaceSwitchPortEntity extends PanEntity {
    private PanInterfaceSwitchPort entity;

    public PanInterfaceSwitchPort getEntity() {
        return entity;
    }

    public void setEntity(PanInterfaceSwitchPort entity) {
        this.entity = entity;
    }
}
