package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBVSType {
    VS_TYPE_NORMAL,
    VS_TYPE_VH_CHILD;
}
