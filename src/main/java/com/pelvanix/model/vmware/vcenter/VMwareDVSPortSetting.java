package com.pelvanix.model.vmware.vcenter;

public class VMwareDVSPortSetting {
    private boolean ipfixEnabled;
    private VmwareDistributedVirtualSwitchVlanSpec vlan;

    public boolean getIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(boolean ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }

    public VmwareDistributedVirtualSwitchVlanSpec getVlan() {
        return vlan;
    }

    public void setVlan(VmwareDistributedVirtualSwitchVlanSpec vlan) {
        this.vlan = vlan;
    }
}
