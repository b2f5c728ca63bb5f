/*
 * Base for the vnic and vmknic types: a numbered network interface that can point at a distributed
 * port group, a standard port group or a switch port group. The standardPortgroupType flag is
 * stored separately, and nothing here keeps it consistent with which reference is set.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;

/**
 * The canonical virtual nic as the programs store it in the config store: a numbered interface
 * attached to a distributed or a standard port group.
 */
public class VirtualNic extends NumberedNetworkInterface {
    private Reference distributedVirtualPortgroup;
    private Reference standardPortgroup;
    /**
     * Defaults to false. Callers should still check the matching reference, because the flag and
     * the references are set independently.
     */
    private boolean standardPortgroupType;
    private Reference switchPortGroup;

    public Reference getDistributedVirtualPortgroup() {
        return distributedVirtualPortgroup;
    }

    public void setDistributedVirtualPortgroup(Reference distributedVirtualPortgroup) {
        this.distributedVirtualPortgroup = distributedVirtualPortgroup;
    }

    public Reference getStandardPortgroup() {
        return standardPortgroup;
    }

    public void setStandardPortgroup(Reference standardPortgroup) {
        this.standardPortgroup = standardPortgroup;
    }

    public boolean isStandardPortgroupType() {
        return standardPortgroupType;
    }

    public void setStandardPortgroupType(boolean standardPortgroupType) {
        this.standardPortgroupType = standardPortgroupType;
    }

    public Reference getSwitchPortGroup() {
        return switchPortGroup;
    }

    public void setSwitchPortGroup(Reference switchPortGroup) {
        this.switchPortGroup = switchPortGroup;
    }
}
