package com.pelvanix.model.common;

/**
 * A cloud resource as the collector sends it: which cloud it comes from (vendorType, e.g. "azure"),
 * its id, and the resource itself as JSON (entityData).
 */
public class BaseEntity {

    private String vendorType;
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
}
