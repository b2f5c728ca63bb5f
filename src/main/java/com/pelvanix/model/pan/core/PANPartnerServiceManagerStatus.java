package com.pelvanix.model.pan.core;

/**
 * The registration status of a PAN manager (Panorama) as a partner service manager of NSX.
 */
public enum PANPartnerServiceManagerStatus {
    Registered,
    Unregistered,
    Unknown;

    /**
     * The status of the given name, ignoring case, e.g. "registered" gives Registered; Unknown
     * for a null or unknown name.
     */
    public static PANPartnerServiceManagerStatus getPANPartnerServiceManagerStatus(String status) {
        for (PANPartnerServiceManagerStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return Unknown;
    }
}
