package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IEntity;

public interface IDistributedVirtualPortgroup extends IEntity {
}
