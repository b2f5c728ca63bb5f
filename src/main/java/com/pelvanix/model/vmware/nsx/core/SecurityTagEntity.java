package com.pelvanix.model.vmware.nsx.core;

public class SecurityTagEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity, com.pelvanix.model.core.SecurityTag> {
    private String auditLogs;
    private String entityId;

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
}
