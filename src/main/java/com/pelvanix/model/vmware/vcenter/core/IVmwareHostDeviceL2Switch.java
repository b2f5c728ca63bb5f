package com.pelvanix.model.vmware.vcenter.core;

public interface IVmwareHostDeviceL2Switch {

    String getDeviceSwitch();
}
