package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBSEContainerType {
    CONTAINER_TYPE_HOST;
}
