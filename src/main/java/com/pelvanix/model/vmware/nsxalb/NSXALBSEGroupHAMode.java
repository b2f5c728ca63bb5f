package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBSEGroupHAMode {
    HA_MODE_SHARED;
}
