package com.pelvanix.model.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A vendor object as a collector sends it, in the generic form: the manager it came from, its
 * kind and id, the object itself as JSON (entityData) and the entities associated with it.
 */
public class BaseEntity {

    private String managerId;
    private String entityType;
    private String entityId;
    private String entityData;
    private List<KeyValue> associatedEntities = new ArrayList<>();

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

    public List<KeyValue> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(List<KeyValue> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }
}
