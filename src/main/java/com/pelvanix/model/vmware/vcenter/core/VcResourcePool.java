package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ResourcePool;

public class VcResourcePool extends BaseVcEntity<ResourcePool, com.pelvanix.model.core.ResourcePool> {
}
