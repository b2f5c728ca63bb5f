package com.pelvanix.programs.publish.model;

/**
 * An entity as published to the receiving service: whose it is (the tenant, an org id), its id
 * and type, its name and the update that publishes it. Sent as JSON, so it is a plain bean.
 */
public class BaseEntity {
    private String tenantId;
    // The model key string of the entity
    private String entityId;
    private EntityType entityType;
    private String name;
    private UpdateInfo updateInfo;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }
}
