package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallStatus;

public class FirewallStatusEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.FirewallStatusEntity, FirewallRuntime> {
    private FirewallStatus entity;
    private String entityId;
    private String managerId;

    public FirewallStatus getEntity() {
        return entity;
    }

    public void setEntity(FirewallStatus entity) {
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
