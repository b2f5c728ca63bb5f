package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical physical switch object of the config store.
 */
public class UCSManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UCSManager.config";
    private String ipAddress;
    private String managerId;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
