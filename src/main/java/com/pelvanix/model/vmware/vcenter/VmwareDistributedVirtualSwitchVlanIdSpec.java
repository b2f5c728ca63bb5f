package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter vmware distributed virtual switch vlan id spec object as the collector sends it, read from JSON.
 */
public class VmwareDistributedVirtualSwitchVlanIdSpec extends VmwareDistributedVirtualSwitchVlanSpec {
    private Integer vlanId;

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }
}
