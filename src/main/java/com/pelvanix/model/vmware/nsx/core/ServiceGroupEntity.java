package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.vmware.nsx.v4_0.ApplicationGroupEntity;

public class ServiceGroupEntity extends BaseNsxEntity<ApplicationGroupEntity, ServiceGroup> {
}
