/*
 * Holds four values about a device's parent: manager id, model key, object type code and vendor
 * id. Each is a plain field with a getter and a setter and no checks.
 */
package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class ParentDeviceInfo {
    private String parentManagerId;
    private String parentModelKey;
    /**
     * An int, so an unset type reads as 0, unlike the string fields, which read as null.
     */
    private int parentObjectType;
    private String parentVendorId;

    public String getParentManagerId() {
        return parentManagerId;
    }

    public void setParentManagerId(String parentManagerId) {
        this.parentManagerId = parentManagerId;
    }

    public String getParentModelKey() {
        return parentModelKey;
    }

    public void setParentModelKey(String parentModelKey) {
        this.parentModelKey = parentModelKey;
    }

    public int getParentObjectType() {
        return parentObjectType;
    }

    public void setParentObjectType(int parentObjectType) {
        this.parentObjectType = parentObjectType;
    }

    public String getParentVendorId() {
        return parentVendorId;
    }

    public void setParentVendorId(String parentVendorId) {
        this.parentVendorId = parentVendorId;
    }
}
