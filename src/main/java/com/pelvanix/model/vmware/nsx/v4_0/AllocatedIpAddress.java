package com.pelvanix.model.vmware.nsx.v4_0;

public class AllocatedIpAddress {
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
