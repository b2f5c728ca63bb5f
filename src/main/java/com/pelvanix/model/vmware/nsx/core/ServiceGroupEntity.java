package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.vmware.nsx.v4_0.ApplicationGroupEntity;

/**
 * What a store program receives: the ApplicationGroupEntity payload of an SDM, parsed into its vendor object, and
 * the ServiceGroup built from it.
 */
public class ServiceGroupEntity extends BaseNsxEntity<ApplicationGroupEntity, ServiceGroup> {
}
