package com.pelvanix.model.genericlb.core;

/**
 * The values of GLBMethod of the load-balancer model: the generic device's methods and the
 * algorithms of an NSX-T server pool (ROUND_ROBIN, WEIGHTED_ROUND_ROBIN, LEAST_CONNECTION,
 * WEIGHTED_LEAST_CONNECTION, IP_HASH).
 */
public enum GLBMethod {
    ROUND_ROBIN,
    LEAST_CONNECTIONS,
    FASTEST_RESPONSE,
    HASH,
    RATIO,
    WEIGHTED_ROUND_ROBIN,
    LEAST_CONNECTION,
    WEIGHTED_LEAST_CONNECTION,
    IP_HASH,
    UNKNOWN;

    /**
     * The value of the same name as a generic-device load-balancer value, e.g. "ENABLED";
     * UNKNOWN for a name of no value here.
     */
    public static GLBMethod getType(String name) {
        for (GLBMethod value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
