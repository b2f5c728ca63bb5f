package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.HardwareVTEPL2Bridge;

public class HardwareGatewayBindingEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBindingEntity, HardwareVTEPL2Bridge> {
    private String auditLogs;
    private String entityId;
    private String managerId;

    public String getAuditLogs() {
        return auditLogs;
    }

    public void setAuditLogs(String auditLogs) {
        this.auditLogs = auditLogs;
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
