package com.pelvanix.model.hybridity.vmware.hcx;

public enum EndpointType {
    ;
}
