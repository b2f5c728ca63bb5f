package com.pelvanix.model.vmware.nsxt.core;

/**
 * The service status of an NSX-T load balancer, as the manager reports it ("UP", "DOWN", ...).
 */
public enum NSXTLBStatus {
    UP,
    PARTIALLY_UP,
    DOWN,
    ERROR,
    NO_STANDBY,
    DETACHED,
    DISABLED,
    UNKNOWN;

    /** @return the status named by the manager's string, ignoring case; UNKNOWN for none or another */
    public static NSXTLBStatus getStatus(String status) {
        if (status != null) {
            for (NSXTLBStatus value : values()) {
                if (value.name().equalsIgnoreCase(status.trim())) {
                    return value;
                }
            }
        }
        return UNKNOWN;
    }
}
