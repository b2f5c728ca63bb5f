package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter guest ip route config info object as the collector sends it, read from JSON.
 */
public class NetIpRouteConfigInfo {
    private List<NetIpRouteConfigInfoIpRoute> ipRoute = new ArrayList<>();

    public List<NetIpRouteConfigInfoIpRoute> getIpRoute() {
        return ipRoute;
    }

    public void setIpRoute(List<NetIpRouteConfigInfoIpRoute> ipRoute) {
        this.ipRoute = ipRoute;
    }
}
