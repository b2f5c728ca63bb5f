package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBClusterNodeState {
    ;
}
