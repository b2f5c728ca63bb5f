package com.pelvanix.model.vmware.nsx.v4_0;

public class FabricAgentEntity extends NSXEntity<FabricAgent> {
    private FabricAgent entity;

    public FabricAgent getEntity() {
        return entity;
    }

    public void setEntity(FabricAgent entity) {
        this.entity = entity;
    }
}
