package com.pelvanix.model.vmware.nsx.v4_0;

public class IPSetEntity extends NSXEntity<IPSet> {
    private IPSet entity;

    public IPSet getEntity() {
        return entity;
    }

    public void setEntity(IPSet entity) {
        this.entity = entity;
    }
}
