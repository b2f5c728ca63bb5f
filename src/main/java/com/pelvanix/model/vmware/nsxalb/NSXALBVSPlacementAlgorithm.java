package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBVSPlacementAlgorithm {
    PLACEMENT_ALGO_PACKED;
}
