package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical policy manager enforcement point as the programs store it in the config store.
 */
public class PolicyManagerEnforcementPoint extends BaseDataEntity {
    private String enforcementPointPath;
    private String ipAddress;

    public String getEnforcementPointPath() {
        return enforcementPointPath;
    }

    public void setEnforcementPointPath(String enforcementPointPath) {
        this.enforcementPointPath = enforcementPointPath;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
