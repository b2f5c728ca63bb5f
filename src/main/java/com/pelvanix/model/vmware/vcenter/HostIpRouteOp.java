package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host ip route op object as the collector sends it, read from JSON.
 */
public class HostIpRouteOp {
    private String route;

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
