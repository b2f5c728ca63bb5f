package com.pelvanix.model.dns;

import com.pelvanix.model.core.Reference;

/**
 * A DNS object as the collector sends it (read from JSON).
 */
public class ARecord {
    private Reference host;
    private String ipAddress;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
