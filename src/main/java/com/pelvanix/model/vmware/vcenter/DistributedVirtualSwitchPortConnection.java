package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter distributed virtual switch port connection object as the collector sends it, read from JSON.
 */
public class DistributedVirtualSwitchPortConnection {
    private String portKey;
    private String portgroupKey;

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public String getPortgroupKey() {
        return portgroupKey;
    }

    public void setPortgroupKey(String portgroupKey) {
        this.portgroupKey = portgroupKey;
    }
}
