package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBClusterOperationalStatus {
    UNKNOWN,
    CLUSTER_UP_HA_ACTIVE,
    CLUSTER_UP_NO_HA,
    CLUSTER_UP_HA_NOT_READY,
    CLUSTER_UP_HA_COMPROMISED;

    /** @return the constant named by the value the controller reported */
    public static NSXALBClusterOperationalStatus getStatus(String value) {
        for (NSXALBClusterOperationalStatus constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
