package com.pelvanix.model.hybridity.vmware.hcx;

public enum CloudType {
    VC;
}
