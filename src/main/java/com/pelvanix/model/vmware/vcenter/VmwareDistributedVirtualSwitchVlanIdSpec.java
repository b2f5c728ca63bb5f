package com.pelvanix.model.vmware.vcenter;

public class VmwareDistributedVirtualSwitchVlanIdSpec {
    private Integer vlanId;

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }
}
