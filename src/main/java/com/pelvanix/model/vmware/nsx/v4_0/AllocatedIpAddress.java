package com.pelvanix.model.vmware.nsx.v4_0;

public class AllocatedIpAddress {
    private Boolean ipAddress;
    private Integer prefixLength;

    public Boolean getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(Boolean ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(Integer prefixLength) {
        this.prefixLength = prefixLength;
    }
}
