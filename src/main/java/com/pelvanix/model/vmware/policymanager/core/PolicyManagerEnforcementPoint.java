package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;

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
