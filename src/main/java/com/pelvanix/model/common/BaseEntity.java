package com.pelvanix.model.common;

/**
 * An entity as a collector sends it: its manager, its kind and id, and the entity itself as JSON
 * (entityData). Cross-part: only what the veriflow intent core entity needs.
 */
public class BaseEntity {

    private String managerId;
    private String entityType;
    private String entityId;
    private String entityData;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }
}
