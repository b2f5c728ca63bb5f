package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IEntity;

public interface IDistributedVirtualSwitch extends IEntity {
}
