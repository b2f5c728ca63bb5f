package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host runtime info network runtime info object as the collector sends it, read from JSON.
 */
public class HostRuntimeInfoNetworkRuntimeInfo {
    private String netStackInstanceRuntimeInfo;

    public String getNetStackInstanceRuntimeInfo() {
        return netStackInstanceRuntimeInfo;
    }

    public void setNetStackInstanceRuntimeInfo(String netStackInstanceRuntimeInfo) {
        this.netStackInstanceRuntimeInfo = netStackInstanceRuntimeInfo;
    }
}
