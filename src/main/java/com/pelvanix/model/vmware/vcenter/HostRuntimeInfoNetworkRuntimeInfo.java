package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter host runtime info network runtime info object as the collector sends it, read from JSON.
 */
public class HostRuntimeInfoNetworkRuntimeInfo {
    private List<HostRuntimeInfoNetStackInstanceRuntimeInfo> netStackInstanceRuntimeInfo = new ArrayList<>();

    public List<HostRuntimeInfoNetStackInstanceRuntimeInfo> getNetStackInstanceRuntimeInfo() {
        return netStackInstanceRuntimeInfo;
    }

    public void setNetStackInstanceRuntimeInfo(List<HostRuntimeInfoNetStackInstanceRuntimeInfo> netStackInstanceRuntimeInfo) {
        this.netStackInstanceRuntimeInfo = netStackInstanceRuntimeInfo;
    }
}
