package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter host ip route table info object as the collector sends it, read from JSON.
 */
public class HostIpRouteTableInfo {
    private List<HostIpRouteEntry> ipRoute = new ArrayList<>();
    private List<HostIpRouteEntry> ipv6Route = new ArrayList<>();

    public List<HostIpRouteEntry> getIpRoute() {
        return ipRoute;
    }

    public void setIpRoute(List<HostIpRouteEntry> ipRoute) {
        this.ipRoute = ipRoute;
    }

    public List<HostIpRouteEntry> getIpv6Route() {
        return ipv6Route;
    }

    public void setIpv6Route(List<HostIpRouteEntry> ipv6Route) {
        this.ipv6Route = ipv6Route;
    }
}
