package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBAlgorithm {
    LB_ALGORITHM_LEAST_CONNECTIONS;
}
