package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter v mware dvs port setting object as the collector sends it, read from JSON.
 */
public class VMwareDVSPortSetting extends DVPortSetting {
    private IpfixEnabled ipfixEnabled;
    private VmwareDistributedVirtualSwitchVlanSpec vlan;

    public IpfixEnabled getIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(IpfixEnabled ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }

    public VmwareDistributedVirtualSwitchVlanSpec getVlan() {
        return vlan;
    }

    public void setVlan(VmwareDistributedVirtualSwitchVlanSpec vlan) {
        this.vlan = vlan;
    }

    /**
     * The vCenter ipfix enabled object as the collector sends it, read from JSON.
     */
    public static class IpfixEnabled {
        private Boolean value;

        public Boolean isValue() {
            return value;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }
    }
}
