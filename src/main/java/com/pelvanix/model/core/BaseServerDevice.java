/*
 * A base data entity for a device placed on a host, keeping only a reference to that host, null
 * until set.
 */
package com.pelvanix.model.core;

/**
 * Entity: base server device.
 */
public class BaseServerDevice extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BaseServerDevice.config";

    private Reference host;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }
}
