package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter net ip config info ip address object as the collector sends it, read from JSON.
 */
public class NetIpConfigInfoIpAddress {
    private String ipAddress;
    private Long lifetime;
    private String origin;
    private int prefixLength;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Long getLifetime() {
        return lifetime;
    }

    public void setLifetime(Long lifetime) {
        this.lifetime = lifetime;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }
}
