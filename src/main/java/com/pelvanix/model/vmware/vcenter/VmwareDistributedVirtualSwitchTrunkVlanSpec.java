package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class VmwareDistributedVirtualSwitchTrunkVlanSpec {
    private List<NumericRange> vlanId = new ArrayList<>();

    public List<NumericRange> getVlanId() {
        return vlanId;
    }

    public void setVlanId(List<NumericRange> vlanId) {
        this.vlanId = vlanId;
    }
}
