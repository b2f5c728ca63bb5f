package com.pelvanix.model.vmware.vcenter.core;

public enum PortgroupBackingNetworkType {
    MULTIPLE_VLANS,
    NATIVE,
    NSXT,
    UNKNOWN,
    VLAN,
    VxLAN;
}
