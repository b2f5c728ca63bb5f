package com.pelvanix.model.dns;

/**
 * A DNS object as the collector sends it (read from JSON).
 */
public class ARecord {
    private String host;
    private String ipAddress;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
