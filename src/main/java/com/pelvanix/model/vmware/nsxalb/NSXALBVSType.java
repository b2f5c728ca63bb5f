package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBVSType {
    VS_TYPE_NORMAL,
    VS_TYPE_VH_CHILD,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBVSType getContainerType(String value) {
        for (NSXALBVSType constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
