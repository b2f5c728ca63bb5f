package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXTController extends BaseDataEntity {
    private String controlClusterStatus;
    private boolean ipAddress;
    private String mgmtConnectionStatus;

    public String getControlClusterStatus() {
        return controlClusterStatus;
    }

    public void setControlClusterStatus(String controlClusterStatus) {
        this.controlClusterStatus = controlClusterStatus;
    }

    public boolean getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(boolean ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMgmtConnectionStatus() {
        return mgmtConnectionStatus;
    }

    public void setMgmtConnectionStatus(String mgmtConnectionStatus) {
        this.mgmtConnectionStatus = mgmtConnectionStatus;
    }
}
