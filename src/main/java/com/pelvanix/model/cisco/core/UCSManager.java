package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseManager;

/**
 * A canonical physical switch object of the config store.
 */
public class UCSManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UCSManager.config";
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

}
