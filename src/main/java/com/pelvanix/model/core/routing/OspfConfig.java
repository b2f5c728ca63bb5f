/*
 * Holds OSPF settings: the protocol and forwarding addresses, areas, interfaces, neighbour
 * References, route redistribution, and the graceful restart and default originate flags. It
 * matches BgpConfig in shape but has no add method. Areas, interfaces and neighbours are changed
 * through the sets the getters return or replaced through the setters.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ospf config, as part of the model.
 */
public class OspfConfig {
    private RouteRedistribution routeRedistribution;
    private IpAddress protocolAddress;
    /**
     * Both flags are primitives and read false until set.
     */
    private boolean gracefulRestart;
    private IpAddress forwardingAddress;
    private boolean defaultOriginate;
    /**
     * Starts empty and keeps insertion order. OspfArea as shown defines no equals or hashCode, so
     * two areas with the same id are both kept.
     */
    private Set<OspfArea> ospfAreas = new LinkedHashSet<>();
    private Set<OspfInterface> ospfInterfaces = new LinkedHashSet<>();
    /**
     * Neighbours are only References here, whereas BgpConfig holds full BgpNeighbour objects.
     */
    private Set<Reference> ospfNeighbours = new LinkedHashSet<>();

    public Set<OspfArea> getOspfAreas() {
        return ospfAreas;
    }

    public void setOspfAreas(Set<OspfArea> ospfAreas) {
        this.ospfAreas = ospfAreas;
    }

    public Set<OspfInterface> getOspfInterfaces() {
        return ospfInterfaces;
    }

    public void setOspfInterfaces(Set<OspfInterface> ospfInterfaces) {
        this.ospfInterfaces = ospfInterfaces;
    }

    public Set<Reference> getOspfNeighbours() {
        return ospfNeighbours;
    }

    public void setOspfNeighbours(Set<Reference> ospfNeighbours) {
        this.ospfNeighbours = ospfNeighbours;
    }

    public boolean isDefaultOriginate() {
        return defaultOriginate;
    }

    public void setDefaultOriginate(boolean defaultOriginate) {
        this.defaultOriginate = defaultOriginate;
    }

    public IpAddress getForwardingAddress() {
        return forwardingAddress;
    }

    public void setForwardingAddress(IpAddress forwardingAddress) {
        this.forwardingAddress = forwardingAddress;
    }

    public boolean isGracefulRestart() {
        return gracefulRestart;
    }

    public void setGracefulRestart(boolean gracefulRestart) {
        this.gracefulRestart = gracefulRestart;
    }

    public IpAddress getProtocolAddress() {
        return protocolAddress;
    }

    public void setProtocolAddress(IpAddress protocolAddress) {
        this.protocolAddress = protocolAddress;
    }

    public RouteRedistribution getRouteRedistribution() {
        return routeRedistribution;
    }

    public void setRouteRedistribution(RouteRedistribution routeRedistribution) {
        this.routeRedistribution = routeRedistribution;
    }
}
