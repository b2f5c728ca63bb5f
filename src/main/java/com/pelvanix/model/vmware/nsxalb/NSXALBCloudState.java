package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are CLOUD_STATE_UNKNOWN.
 */
public enum NSXALBCloudState {
    CLOUD_STATE_UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBCloudState getState(String value) {
        for (NSXALBCloudState constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return CLOUD_STATE_UNKNOWN;
    }
}
