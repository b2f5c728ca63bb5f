package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter vmware distributed virtual switch trunk vlan spec object as the collector sends it, read from JSON.
 */
public class VmwareDistributedVirtualSwitchTrunkVlanSpec extends VmwareDistributedVirtualSwitchVlanSpec {
    private List<NumericRange> vlanId = new ArrayList<>();

    public List<NumericRange> getVlanId() {
        return vlanId;
    }

    public void setVlanId(List<NumericRange> vlanId) {
        this.vlanId = vlanId;
    }
}
