/*
 * A base data entity that adds one free-text vendor string, stored and returned unchanged through
 * its getter and setter.
 */
package com.pelvanix.model.core;

/**
 * Entity: base device entity.
 */
public class BaseDeviceEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BaseDeviceEntity.config";

    private String vendor;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
