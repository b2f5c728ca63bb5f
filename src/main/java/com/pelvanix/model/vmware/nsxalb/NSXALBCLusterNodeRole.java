package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBCLusterNodeRole {
    UNKNOWN,
    CLUSTER_LEADER,
    CLUSTER_FOLLOWER;

    /** @return the constant named by the value the controller reported */
    public static NSXALBCLusterNodeRole getRole(String value) {
        for (NSXALBCLusterNodeRole constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
