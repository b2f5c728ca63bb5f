package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge;

public class GatewayServicesEdgeEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity, EdgeDevice> {
    private GatewayServicesEdge entity;
    private String entityId;
    private String managerId;

    public GatewayServicesEdge getEntity() {
        return entity;
    }

    public void setEntity(GatewayServicesEdge entity) {
        this.entity = entity;
    }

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
