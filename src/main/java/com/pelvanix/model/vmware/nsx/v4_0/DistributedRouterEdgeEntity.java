package com.pelvanix.model.vmware.nsx.v4_0;

public class DistributedRouterEdgeEntity extends NSXEntity<DistributedRouterEdge> {
    private DistributedRouterEdge entity;

    public DistributedRouterEdge getEntity() {
        return entity;
    }

    public void setEntity(DistributedRouterEdge entity) {
        this.entity = entity;
    }
}
