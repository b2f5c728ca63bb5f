package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter net ip route config info ip route object as the collector sends it, read from JSON.
 */
public class NetIpRouteConfigInfoIpRoute {
    private NetIpRouteConfigInfoGateway gateway;
    private String network;
    private int prefixLength;

    public NetIpRouteConfigInfoGateway getGateway() {
        return gateway;
    }

    public void setGateway(NetIpRouteConfigInfoGateway gateway) {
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
