package com.pelvanix.model.vmware.vcenter.core;

/**
 * The vmknic type values the programs name.
 */
public enum VmknicType {
    MANAGEMENT,
    RTEP,
    VTEP;
}
