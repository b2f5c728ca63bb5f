package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.VlanBackingNetwork;

/**
 * The canonical vmware vxlan backing network as the programs store it in the config store.
 */
public class VmwareVxlanBackingNetwork extends VlanBackingNetwork {
    private String logicalSwitchName;

    public String getLogicalSwitchName() {
        return logicalSwitchName;
    }

    public void setLogicalSwitchName(String logicalSwitchName) {
        this.logicalSwitchName = logicalSwitchName;
    }
}
