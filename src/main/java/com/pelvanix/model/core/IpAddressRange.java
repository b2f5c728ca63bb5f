package com.pelvanix.model.core;

/**
 * A range of IP addresses, e.g. 10.0.0.1 to 10.0.0.9 (cross-part: only the type, as the vendor
 * models' fields use it).
 */
public class IpAddressRange {

    private String startIp;
    private String endIp;

    public String getStartIp() {
        return startIp;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }
}
