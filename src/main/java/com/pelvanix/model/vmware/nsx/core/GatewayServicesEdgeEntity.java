package com.pelvanix.model.vmware.nsx.core;

public class GatewayServicesEdgeEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity, EdgeDevice> {
    private String entityId;
    private String managerId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
