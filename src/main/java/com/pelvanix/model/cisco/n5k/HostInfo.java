package com.pelvanix.model.cisco.n5k;

public class HostInfo {
    private String hostname;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
