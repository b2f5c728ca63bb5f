package com.pelvanix.model.genericlb.core;

/**
 * The values of GLBSEPState of the load-balancer model.
 */
public enum GLBSEPState {
    ENABLED,
    DISABLED,
    FORCED_OFFLINE,
    UNKNOWN_SEPSTATE;

    /**
     * The value of the same name as a generic-device load-balancer value, e.g. "ENABLED";
     * UNKNOWN_SEPSTATE for a name of no value here.
     */
    public static GLBSEPState getType(String name) {
        for (GLBSEPState value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return UNKNOWN_SEPSTATE;
    }
}
