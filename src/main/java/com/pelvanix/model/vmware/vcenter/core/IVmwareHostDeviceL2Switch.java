package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IEntity;

public interface IVmwareHostDeviceL2Switch extends IEntity {

    String getDeviceSwitch();
}
