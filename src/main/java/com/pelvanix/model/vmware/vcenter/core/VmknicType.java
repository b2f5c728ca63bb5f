package com.pelvanix.model.vmware.vcenter.core;

public enum VmknicType {
    MANAGEMENT,
    RTEP,
    VTEP;
}
