package com.pelvanix.model.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A vendor resource as the collector sends it (e.g. a cloud or SD-WAN object): which vendor it comes
 * from (vendorType, e.g. "azure"), the manager it was read from, its kind and id, the key it is
 * partitioned by, the ids of the entities it is associated with by kind, and the resource itself as
 * JSON (entityData).
 */
public class BaseEntity {

    private String vendorType;
    private String managerId;
    private String entityType;
    private String hashKey;
    private List<KeyValue> associatedEntities = new ArrayList<>();
    private String entityId;
    private String entityData;

    public String getVendorType() {
        return vendorType;
    }

    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;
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

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    /** @return per kind of associated entity, the comma-separated ids of those entities */
    public List<KeyValue> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(List<KeyValue> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }
}
