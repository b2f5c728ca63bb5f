package com.pelvanix.model.vmware.vcenter.core;

public enum VlanSource {
    N1K,
    TOR,
    UNDEFINED,
    VCENTER;
}
