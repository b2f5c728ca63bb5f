package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.FirewallRuntime;

public class FirewallStatusEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.FirewallStatusEntity, FirewallRuntime> {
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
