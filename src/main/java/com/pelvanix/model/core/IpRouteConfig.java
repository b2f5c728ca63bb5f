/*
 * Routing configuration: a default gateway address string and a route table, both null until set.
 */
package com.pelvanix.model.core;

/**
 * A ip route config, as part of the model.
 */
public class IpRouteConfig {
    private String defaultGateway;
    private IpRouteTable routeTable;

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public IpRouteTable getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(IpRouteTable routeTable) {
        this.routeTable = routeTable;
    }
}
