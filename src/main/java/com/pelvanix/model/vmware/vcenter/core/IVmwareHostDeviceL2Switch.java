package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;

/**
 * What the programs read of a vmware host device l2 switch, whichever kind of entity it is.
 */
public interface IVmwareHostDeviceL2Switch extends IEntity {

    Reference getDeviceSwitch();
}
