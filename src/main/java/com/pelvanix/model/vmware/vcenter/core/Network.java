package com.pelvanix.model.vmware.vcenter.core;

/**
 * What a store program receives: the Network payload of an SDM, parsed into its vendor object, and
 * the VmwareStandardNetwork built from it.
 */
public class Network extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.Network, VmwareStandardNetwork> {
}
