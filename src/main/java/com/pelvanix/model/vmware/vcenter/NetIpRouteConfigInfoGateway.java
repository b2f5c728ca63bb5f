package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter net ip route config info gateway object as the collector sends it, read from JSON.
 */
public class NetIpRouteConfigInfoGateway {
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
