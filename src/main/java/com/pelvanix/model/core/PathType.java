package com.pelvanix.model.core;

/**
 * Values of path type.
 */
public enum PathType {
    VNIC_TO_PHYSICAL_ROUTER_PATH,
    VTEP_TO_PHYSICAL_ROUTER_PATH,
    VM_VNIC_TO_PNIC_PATH,
    CISCO_UCS_VETH_FI_UPLINK_PATH;
}
