package com.pelvanix.model.core;

/**
 * Values of host health status.
 */
public enum HostHealthStatus {
    HEALTHY,
    UNKNOWN;

    public String getStatus() {
        return name();
    }

    /**
     * @return the status of the name, ignoring case; UNKNOWN for a name of no status
     */
    public static HostHealthStatus getStatus(String status) {
        for (HostHealthStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
