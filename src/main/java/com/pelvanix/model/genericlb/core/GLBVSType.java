package com.pelvanix.model.genericlb.core;

/**
 * The values of GLBVSType of the load-balancer model.
 */
public enum GLBVSType {
    TCP,
    UDP,
    HTTP,
    HTTPS,
    UNKNOWN;

    /**
     * The value of the same name as a generic-device load-balancer value, e.g. "ENABLED";
     * UNKNOWN for a name of no value here.
     */
    public static GLBVSType getType(String name) {
        for (GLBVSType value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
