package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter net ip route config info ip route object as the collector sends it, read from JSON.
 */
public class NetIpRouteConfigInfoIpRoute {
    private NetIpRouteConfigInfoGateway gateway;
    private NetIpRouteConfigInfoIpRoute ipRoute;
    private String network;
    private String prefixLength;

    public NetIpRouteConfigInfoGateway getGateway() {
        return gateway;
    }

    public void setGateway(NetIpRouteConfigInfoGateway gateway) {
        this.gateway = gateway;
    }

    public NetIpRouteConfigInfoIpRoute getIpRoute() {
        return ipRoute;
    }

    public void setIpRoute(NetIpRouteConfigInfoIpRoute ipRoute) {
        this.ipRoute = ipRoute;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(String prefixLength) {
        this.prefixLength = prefixLength;
    }
}
