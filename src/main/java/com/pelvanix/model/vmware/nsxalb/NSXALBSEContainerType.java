package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBSEContainerType {
    CONTAINER_TYPE_HOST,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBSEContainerType getContainerType(String value) {
        for (NSXALBSEContainerType constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
