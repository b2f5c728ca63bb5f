package com.pelvanix.model.vmware.vcenter;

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
