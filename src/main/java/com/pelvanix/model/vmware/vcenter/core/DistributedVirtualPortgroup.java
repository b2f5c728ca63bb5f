package com.pelvanix.model.vmware.vcenter.core;

/**
 * What a store program receives: the DistributedVirtualPortgroup payload of an SDM, parsed into its vendor object, and
 * the DistributedVirtualPortgroupData built from it.
 */
public class DistributedVirtualPortgroup extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup, DistributedVirtualPortgroupData> {
}
