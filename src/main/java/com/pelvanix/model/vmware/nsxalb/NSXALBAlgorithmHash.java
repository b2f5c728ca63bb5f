package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBAlgorithmHash {
    LB_ALGORITHM_CONSISTENT_HASH_SOURCE_IP_ADDRESS;
}
