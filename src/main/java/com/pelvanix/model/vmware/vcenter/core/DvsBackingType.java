package com.pelvanix.model.vmware.vcenter.core;

/**
 * The dvs backing type values the programs name.
 */
public enum DvsBackingType {
    N1K,
    VDS;
}
