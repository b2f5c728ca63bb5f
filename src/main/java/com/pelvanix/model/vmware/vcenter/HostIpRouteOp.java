package com.pelvanix.model.vmware.vcenter;

public class HostIpRouteOp {
    private String route;

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
