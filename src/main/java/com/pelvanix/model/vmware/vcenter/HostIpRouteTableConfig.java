package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host ip route table config object as the collector sends it, read from JSON.
 */
public class HostIpRouteTableConfig {
    private List<HostIpRouteOp> ipRoute = new ArrayList<>();

    public List<HostIpRouteOp> getIpRoute() {
        return ipRoute;
    }

    public void setIpRoute(List<HostIpRouteOp> ipRoute) {
        this.ipRoute = ipRoute;
    }
}
