package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.Reference;

/**
 * The canonical standard portgroup data as the programs store it in the config store.
 */
public class StandardPortgroupData extends PortgroupBase {
    private Reference hostVirtualSwitch;
    private String networkLabel;

    public Reference getHostVirtualSwitch() {
        return hostVirtualSwitch;
    }

    public void setHostVirtualSwitch(Reference hostVirtualSwitch) {
        this.hostVirtualSwitch = hostVirtualSwitch;
    }

    public String getNetworkLabel() {
        return networkLabel;
    }

    public void setNetworkLabel(String networkLabel) {
        this.networkLabel = networkLabel;
    }
}
