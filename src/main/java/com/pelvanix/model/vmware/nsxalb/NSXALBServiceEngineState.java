package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBServiceEngineState {
    SE_STATE_ENABLED,
    SE_STATE_DISABLED_FOR_PLACEMENT,
    SE_STATE_DISABLED,
    SE_STATE_DISABLED_FORCE,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBServiceEngineState getState(String value) {
        for (NSXALBServiceEngineState constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
