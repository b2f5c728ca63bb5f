package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBClusterNodeState {
    UNKNOWN,
    CLUSTER_ACTIVE,
    CLUSTER_STANDBY,
    CLUSTER_UP,
    CLUSTER_DOWN,
    CLUSTER_NODE_INIT,
    CLUSTER_NODE_DB_FAILED,
    CLUSTER_NODE_DB_PROCESSING;

    /** @return the constant named by the value the controller reported */
    public static NSXALBClusterNodeState getState(String value) {
        for (NSXALBClusterNodeState constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
