package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBAlgorithmHash {
    LB_ALGORITHM_CONSISTENT_HASH_SOURCE_IP_ADDRESS,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBAlgorithmHash getAlgorithm(String value) {
        for (NSXALBAlgorithmHash constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
