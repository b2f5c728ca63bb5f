package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical virtual nic as the programs store it in the config store.
 */
public class VirtualNic extends BaseDataEntity {
    private DistributedVirtualPortgroupData distributedVirtualPortgroup;
    private Reference layer2Network;
    private String standardPortgroup;
    private boolean standardPortgroupType;
    private Reference switchPortGroup;

    public DistributedVirtualPortgroupData getDistributedVirtualPortgroup() {
        return distributedVirtualPortgroup;
    }

    public void setDistributedVirtualPortgroup(DistributedVirtualPortgroupData distributedVirtualPortgroup) {
        this.distributedVirtualPortgroup = distributedVirtualPortgroup;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public String getStandardPortgroup() {
        return standardPortgroup;
    }

    public void setStandardPortgroup(String standardPortgroup) {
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
