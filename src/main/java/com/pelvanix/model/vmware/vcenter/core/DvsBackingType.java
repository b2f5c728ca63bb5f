package com.pelvanix.model.vmware.vcenter.core;

public enum DvsBackingType {
    N1K,
    VDS;
}
