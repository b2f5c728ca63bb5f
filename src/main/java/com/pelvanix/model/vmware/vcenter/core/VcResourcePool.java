package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ResourcePool;

/**
 * What a store program receives: the ResourcePool payload of an SDM, parsed into its vendor object, and
 * the ResourcePool built from it.
 */
public class VcResourcePool extends BaseVcEntity<ResourcePool, com.pelvanix.model.core.ResourcePool> {
}
