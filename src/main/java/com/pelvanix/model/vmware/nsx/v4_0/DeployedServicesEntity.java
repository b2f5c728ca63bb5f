package com.pelvanix.model.vmware.nsx.v4_0;

public class DeployedServicesEntity extends NSXEntity<DeployedServices> {
    private DeployedServices entity;

    public DeployedServices getEntity() {
        return entity;
    }

    public void setEntity(DeployedServices entity) {
        this.entity = entity;
    }
}
