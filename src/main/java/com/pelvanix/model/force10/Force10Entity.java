/*
 * Carries one collected object as four independent strings, set and read through plain accessors
 * with no checks or defaults, so any field the input leaves out stays null. entityData keeps the
 * object's payload as one string that nothing here parses.
 */
package com.pelvanix.model.force10;

/**
 * A Dell Force10 object as the collector sends it (read from JSON).
 */
public class Force10Entity {
    private String entityData;
    private String entityId;
    private String entityType;
    private String managerId;

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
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
