package com.pelvanix.model.vmware.vcenter;

public class DistributedVirtualSwitch extends ManagedEntity {
}
