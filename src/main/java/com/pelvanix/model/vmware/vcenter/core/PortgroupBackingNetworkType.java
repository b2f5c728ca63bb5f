package com.pelvanix.model.vmware.vcenter.core;

/**
 * The portgroup backing network type values the programs name.
 */
public enum PortgroupBackingNetworkType {
    MULTIPLE_VLANS,
    NATIVE,
    NSXT,
    UNKNOWN,
    VLAN,
    VxLAN;
}
