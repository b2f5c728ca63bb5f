package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical physical switch object of the config store.
 */
public class N1KSwitchManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.N1KSwitchManager.config";
    private String ipAddress;
    private String managerId;
    private Reference vcManager;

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

    public Reference getVcManager() {
        return vcManager;
    }

    public void setVcManager(Reference vcManager) {
        this.vcManager = vcManager;
    }
}
