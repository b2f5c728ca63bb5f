package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IEntity;

/**
 * What the programs read of a distributed virtual switch, whichever kind of entity it is.
 */
public interface IDistributedVirtualSwitch extends IEntity {
}
