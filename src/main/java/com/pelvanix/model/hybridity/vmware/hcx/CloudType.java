package com.pelvanix.model.hybridity.vmware.hcx;

/**
 * The cloud type values the programs name.
 */
public enum CloudType {
    VC;
}
