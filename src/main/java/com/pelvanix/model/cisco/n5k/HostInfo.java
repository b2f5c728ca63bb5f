package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class HostInfo {
    private String hostname;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
