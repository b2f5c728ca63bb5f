package com.pelvanix.model.core;

/**
 * Entity: inventory.
 */
public class Inventory extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Inventory.config";

    private String vendorObject;

    public String getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(String vendorObject) {
        this.vendorObject = vendorObject;
    }
}
