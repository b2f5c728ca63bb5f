package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBAlgorithm {
    LB_ALGORITHM_LEAST_CONNECTIONS,
    LB_ALGORITHM_ROUND_ROBIN,
    LB_ALGORITHM_FASTEST_RESPONSE,
    LB_ALGORITHM_CONSISTENT_HASH,
    LB_ALGORITHM_LEAST_LOAD,
    LB_ALGORITHM_FEWEST_SERVERS,
    LB_ALGORITHM_RANDOM,
    LB_ALGORITHM_FEWEST_TASKS,
    LB_ALGORITHM_NEAREST_SERVER,
    LB_ALGORITHM_CORE_AFFINITY,
    LB_ALGORITHM_TOPOLOGY,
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
