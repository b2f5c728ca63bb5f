package com.pelvanix.model.core;

/**
 * An IP address of an entity (cross-part: only the type, as the vendor models' fields use it).
 */
public class IpAddress {

    /** The address, e.g. "10.0.0.5". */
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
