package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Service;
import com.pelvanix.model.vmware.nsx.v4_0.ApplicationEntity;

public class ServiceEntity extends BaseNsxEntity<ApplicationEntity, Service> {
}
