package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter distributed virtual switch host member pnic spec object as the collector sends it, read from JSON.
 */
public class DistributedVirtualSwitchHostMemberPnicSpec {
    private String pnicDevice;
    private String uplinkPortgroupKey;

    public String getPnicDevice() {
        return pnicDevice;
    }

    public void setPnicDevice(String pnicDevice) {
        this.pnicDevice = pnicDevice;
    }

    public String getUplinkPortgroupKey() {
        return uplinkPortgroupKey;
    }

    public void setUplinkPortgroupKey(String uplinkPortgroupKey) {
        this.uplinkPortgroupKey = uplinkPortgroupKey;
    }
}
