package com.pelvanix.model.vmware.vcenter;

public class GuestNicInfo {
    private String deviceConfigId;
    private NetIpConfigInfo ipConfig;

    public String getDeviceConfigId() {
        return deviceConfigId;
    }

    public void setDeviceConfigId(String deviceConfigId) {
        this.deviceConfigId = deviceConfigId;
    }

    public NetIpConfigInfo getIpConfig() {
        return ipConfig;
    }

    public void setIpConfig(NetIpConfigInfo ipConfig) {
        this.ipConfig = ipConfig;
    }
}
