package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host ip config ip v6 address object as the collector sends it, read from JSON.
 */
public class HostIpConfigIpV6Address {
    private String ipAddress;
    private String prefixLength;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(String prefixLength) {
        this.prefixLength = prefixLength;
    }
}
