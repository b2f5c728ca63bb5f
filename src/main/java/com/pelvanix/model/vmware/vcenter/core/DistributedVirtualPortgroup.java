package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * What a store program receives: the DistributedVirtualPortgroup payload of an SDM, parsed into its vendor object, and
 * the DistributedVirtualPortgroupData built from it.
 */
public class DistributedVirtualPortgroup extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup, DistributedVirtualPortgroupData> {

    /**
     * A portgroup is known by its port key at its vCenter: the guid the portgroup mapper gives its
     * id and that the vnic, firewall and network readers look it up by.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getDVPGPortKeyGuid(getVendorObject().getKey(), getVendorObject().getManagerId());
    }
}
