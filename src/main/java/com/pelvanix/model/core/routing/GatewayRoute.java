/*
 * Holds one route: its network address, the References of its next hops, and a Reference to where
 * the route came from.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A gateway route, as part of the model.
 */
public class GatewayRoute {
    private IpAddress networkIp;
    /**
     * Next hops form an insertion-ordered set that starts empty, so a route with several next hops
     * lists each equal Reference once, in the order it was first added.
     */
    private Set<Reference> nextHopRefs = new LinkedHashSet<>();
    private Reference routeSource;

    public IpAddress getNetworkIp() {
        return networkIp;
    }

    public void setNetworkIp(IpAddress networkIp) {
        this.networkIp = networkIp;
    }

    public Set<Reference> getNextHopRefs() {
        return nextHopRefs;
    }

    public void setNextHopRefs(Set<Reference> nextHopRefs) {
        this.nextHopRefs = nextHopRefs;
    }

    public Reference getRouteSource() {
        return routeSource;
    }

    public void setRouteSource(Reference routeSource) {
        this.routeSource = routeSource;
    }
}
