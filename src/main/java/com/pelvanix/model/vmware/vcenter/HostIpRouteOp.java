package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host ip route op object as the collector sends it, read from JSON.
 */
public class HostIpRouteOp {
    private HostIpRouteEntry route;

    public HostIpRouteEntry getRoute() {
        return route;
    }

    public void setRoute(HostIpRouteEntry route) {
        this.route = route;
    }
}
