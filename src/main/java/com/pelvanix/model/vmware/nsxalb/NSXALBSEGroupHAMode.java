package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBSEGroupHAMode {
    HA_MODE_SHARED,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBSEGroupHAMode getHAMode(String value) {
        for (NSXALBSEGroupHAMode constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
