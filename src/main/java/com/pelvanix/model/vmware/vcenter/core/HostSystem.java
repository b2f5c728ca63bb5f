package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.HostData;

/**
 * What a store program receives: the HostSystem payload of an SDM, parsed into its vendor object, and
 * the HostData built from it.
 */
public class HostSystem extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.HostSystem, HostData> {
}
