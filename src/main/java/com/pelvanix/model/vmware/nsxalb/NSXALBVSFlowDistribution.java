package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBVSFlowDistribution {
    LOAD_AWARE,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBVSFlowDistribution getDistributionCriteria(String value) {
        for (NSXALBVSFlowDistribution constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
