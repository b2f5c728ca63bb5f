package com.pelvanix.model.hybridity.vmware.hcx;

/**
 * The endpoint type values the programs name.
 */
public enum EndpointType {
    VC;
}
