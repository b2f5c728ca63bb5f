package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter guest nic info object as the collector sends it, read from JSON.
 */
public class GuestNicInfo {
    private Integer deviceConfigId;
    private NetIpConfigInfo ipConfig;

    public Integer getDeviceConfigId() {
        return deviceConfigId;
    }

    public void setDeviceConfigId(Integer deviceConfigId) {
        this.deviceConfigId = deviceConfigId;
    }

    public NetIpConfigInfo getIpConfig() {
        return ipConfig;
    }

    public void setIpConfig(NetIpConfigInfo ipConfig) {
        this.ipConfig = ipConfig;
    }
}
