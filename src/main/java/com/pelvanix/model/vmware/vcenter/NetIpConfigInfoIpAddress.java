package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter net ip config info ip address object as the collector sends it, read from JSON.
 */
public class NetIpConfigInfoIpAddress {
    private String ipAddress;
    private String lifetime;
    private String origin;
    private String prefixLength;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLifetime() {
        return lifetime;
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(String prefixLength) {
        this.prefixLength = prefixLength;
    }
}
