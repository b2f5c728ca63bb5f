package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host ip route table info object as the collector sends it, read from JSON.
 */
public class HostIpRouteTableInfo {
    private String ipRoute;
    private String ipv6Route;

    public String getIpRoute() {
        return ipRoute;
    }

    public void setIpRoute(String ipRoute) {
        this.ipRoute = ipRoute;
    }

    public String getIpv6Route() {
        return ipv6Route;
    }

    public void setIpv6Route(String ipv6Route) {
        this.ipv6Route = ipv6Route;
    }
}
