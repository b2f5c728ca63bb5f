package com.pelvanix.model.vmware.vcenter;

public class NetIpRouteConfigInfoGateway {
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
