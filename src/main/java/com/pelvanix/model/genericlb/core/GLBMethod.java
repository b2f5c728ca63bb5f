package com.pelvanix.model.genericlb.core;

/**
 * The values of GLBMethod of the load-balancer model.
 */
public enum GLBMethod {
    ROUND_ROBIN,
    LEAST_CONNECTIONS,
    FASTEST_RESPONSE,
    HASH,
    RATIO,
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
