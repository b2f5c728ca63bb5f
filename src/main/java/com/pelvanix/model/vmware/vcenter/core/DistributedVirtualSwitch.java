package com.pelvanix.model.vmware.vcenter.core;

/**
 * What a store program receives: the DistributedVirtualSwitch payload of an SDM, parsed into its vendor object, and
 * the DistributedVirtualSwitchData built from it.
 */
public class DistributedVirtualSwitch extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitch, DistributedVirtualSwitchData> {
}
