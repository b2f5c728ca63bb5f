package com.pelvanix.model.vmware.vcenter;

public class HostRuntimeInfoNetworkRuntimeInfo {
    private String netStackInstanceRuntimeInfo;

    public String getNetStackInstanceRuntimeInfo() {
        return netStackInstanceRuntimeInfo;
    }

    public void setNetStackInstanceRuntimeInfo(String netStackInstanceRuntimeInfo) {
        this.netStackInstanceRuntimeInfo = netStackInstanceRuntimeInfo;
    }
}
