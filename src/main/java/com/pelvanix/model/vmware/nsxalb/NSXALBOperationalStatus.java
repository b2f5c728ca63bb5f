package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBOperationalStatus {
    OPER_UP,
    OPER_DOWN,
    OPER_CREATING,
    OPER_RESOURCES,
    OPER_INACTIVE,
    OPER_DISABLED,
    OPER_UNUSED,
    OPER_UNKNOWN,
    OPER_PROCESSING,
    OPER_INITIALIZING,
    OPER_ERROR_DISABLED,
    OPER_AWAIT_MANUAL_PLACEMENT,
    OPER_UPGRADING,
    OPER_SE_PROCESSING,
    OPER_PARTITIONED,
    OPER_DISABLING,
    OPER_FAILED,
    OPER_UNAVAIL,
    OPER_AGGREGATE_DOWN,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBOperationalStatus getStatus(String value) {
        for (NSXALBOperationalStatus constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
