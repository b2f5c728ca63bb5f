package com.pelvanix.model.vmware.nsxt.core;

/**
 * The size of an NSX-T load balancer service, as the manager reports it ("SMALL", "MEDIUM", ...).
 */
public enum NSXTLBSize {
    SMALL,
    MEDIUM,
    LARGE,
    XLARGE,
    DLB,
    UNKNOWN;

    /** @return the size named by the manager's string, ignoring case; UNKNOWN for none or another */
    public static NSXTLBSize getStatus(String size) {
        if (size != null) {
            for (NSXTLBSize value : values()) {
                if (value.name().equalsIgnoreCase(size.trim())) {
                    return value;
                }
            }
        }
        return UNKNOWN;
    }
}
