package com.pelvanix.model.hp;

import com.pelvanix.model.core.BaseManager;

/**
 * A canonical HP (c7000, Virtual Connect, OneView) object of the config store.
 */
public class HPChassisManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HPChassisManager.config";
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

}
