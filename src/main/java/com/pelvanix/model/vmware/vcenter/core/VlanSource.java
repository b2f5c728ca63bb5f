package com.pelvanix.model.vmware.vcenter.core;

/**
 * The vlan source values the programs name.
 */
public enum VlanSource {
    N1K,
    TOR,
    UNDEFINED,
    VCENTER;
}
