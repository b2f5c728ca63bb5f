package com.pelvanix.model.vmware.vcenter;

public class VmwareDistributedVirtualSwitch extends DistributedVirtualSwitch {
}
