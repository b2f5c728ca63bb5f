/*
 * Manager entity on top of BaseManager that adds the manager's IP address as a raw string and a
 * VendorInfo; neither is parsed or checked here, so any string, null included, is kept.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical physical switch object of the config store.
 */
public class L3SwitchManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.L3SwitchManager.config";
    private String ipAddress;
    private VendorInfo managerInfo;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }
}
