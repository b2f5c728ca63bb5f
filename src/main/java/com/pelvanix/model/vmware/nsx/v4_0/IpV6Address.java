package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX ip v6 address object as the collector sends it, read from JSON.
 */
public class IpV6Address {
    private String ipAddress;
    private Integer prefixLength;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(Integer prefixLength) {
        this.prefixLength = prefixLength;
    }
}
