package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BackingNetwork;

/**
 * The canonical vmware vxlan backing network as the programs store it in the config store.
 */
public class VmwareVxlanBackingNetwork extends BackingNetwork {
    private String logicalSwitchName;
    private String networkId;

    public String getLogicalSwitchName() {
        return logicalSwitchName;
    }

    public void setLogicalSwitchName(String logicalSwitchName) {
        this.logicalSwitchName = logicalSwitchName;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }
}
