package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBAlgorithm {
    LB_ALGORITHM_LEAST_CONNECTIONS,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBAlgorithm getMethod(String value) {
        for (NSXALBAlgorithm constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
