package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBCloudState {
    CLOUD_STATE_UNKNOWN;
}
