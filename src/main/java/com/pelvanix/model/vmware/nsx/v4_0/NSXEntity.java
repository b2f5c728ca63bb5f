/*
 * Gives every record the fields they share (the entity's id, type, owning manager and audit log
 * text) plus one payload of type T; subclasses fix T, as NSXRecordEntity does with
 * List<RecordEntity>.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nsx entity object as the collector sends it, read from JSON.
 */
public class NSXEntity<T> {
    private String auditLogs;
    /**
     * No type check is made here: it holds whatever was set, and this field, like every other
     * field in the class, stays null until its setter runs.
     */
    private T entity;
    private String entityId;
    private String entityType;
    private String managerId;

    public String getAuditLogs() {
        return auditLogs;
    }

    public void setAuditLogs(String auditLogs) {
        this.auditLogs = auditLogs;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
