/*
 * Adds to a route the route table it belongs to and its next hop type as a plain string.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSRoute extends Route {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSRoute.config";
    /**
     * A string rather than an AWSNextHopType, so any value is accepted; for example "nat-gateway"
     * matches the value of NAT_GATEWAY.
     */
    private String nextHopType;
    private Reference routeTable;

    public String getNextHopType() {
        return nextHopType;
    }

    public void setNextHopType(String nextHopType) {
        this.nextHopType = nextHopType;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }
}
