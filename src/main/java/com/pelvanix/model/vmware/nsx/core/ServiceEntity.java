package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Service;
import com.pelvanix.model.vmware.nsx.v4_0.ApplicationEntity;

/**
 * What a store program receives: the ApplicationEntity payload of an SDM, parsed into its vendor object, and
 * the Service built from it.
 */
public class ServiceEntity extends BaseNsxEntity<ApplicationEntity, Service> {
}
