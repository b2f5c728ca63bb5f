package com.pelvanix.model.hp;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical HP (c7000, Virtual Connect, OneView) object of the config store.
 */
public class HPOVManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HPOVManager.config";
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
