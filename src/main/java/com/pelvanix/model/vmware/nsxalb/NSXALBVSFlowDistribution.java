package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBVSFlowDistribution {
    LOAD_AWARE;
}
