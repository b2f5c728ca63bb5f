package com.pelvanix.model.vmware.nsx.v4_0;

public class AllocatedIpAddress {
    private boolean ipAddress;
    private Integer prefixLength;

    public boolean getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(boolean ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(Integer prefixLength) {
        this.prefixLength = prefixLength;
    }
}
