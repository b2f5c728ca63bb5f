/*
 * Holds one route, meaning its device, gateway, network and prefix length; the same type fills
 * both the IPv4 and IPv6 route lists and sits inside each route op.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host ip route entry object as the collector sends it, read from JSON.
 */
public class HostIpRouteEntry {
    private String deviceName;
    private String gateway;
    private String network;
    /**
     * An int, so it reads 0 until set, and a missing length looks the same as a prefix of 0.
     */
    private int prefixLength;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }
}
