package com.pelvanix.model.vmware.nsx.v4_0;

public class VdnScopeEntity extends NSXEntity<VdnScope> {
    private VdnScope entity;

    public VdnScope getEntity() {
        return entity;
    }

    public void setEntity(VdnScope entity) {
        this.entity = entity;
    }
}
