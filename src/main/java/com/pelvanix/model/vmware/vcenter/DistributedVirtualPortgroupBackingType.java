package com.pelvanix.model.vmware.vcenter;

public enum DistributedVirtualPortgroupBackingType {
    NSX;
}
