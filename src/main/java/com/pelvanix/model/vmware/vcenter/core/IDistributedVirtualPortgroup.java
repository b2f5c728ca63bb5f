package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IEntity;

/**
 * What the programs read of a distributed virtual portgroup, whichever kind of entity it is.
 */
public interface IDistributedVirtualPortgroup extends IEntity {
}
