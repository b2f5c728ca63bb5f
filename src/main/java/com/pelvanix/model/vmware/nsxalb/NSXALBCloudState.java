package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are CLOUD_STATE_UNKNOWN.
 */
public enum NSXALBCloudState {
    CLOUD_STATE_UNKNOWN,
    CLOUD_STATE_IN_PROGRESS,
    CLOUD_STATE_FAILED,
    CLOUD_STATE_PLACEMENT_READY,
    CLOUD_STATE_DELETING,
    CLOUD_STATE_NOT_CONNECTED;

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
