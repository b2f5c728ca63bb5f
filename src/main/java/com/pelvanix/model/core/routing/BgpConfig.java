/*
 * Holds BGP settings: the local AS, the neighbours, route redistribution, and the graceful restart
 * and default originate flags. Neighbours are added one at a time through addBgpNeighbour or
 * replaced as a whole through setBgpNeighbours.
 */
package com.pelvanix.model.core.routing;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A bgp config, as part of the model.
 */
public class BgpConfig {
    private RouteRedistribution routeRedistribution;
    private boolean gracefulRestart;
    private boolean defaultOriginate;
    /**
     * Starts empty and keeps neighbours in the order they were first added. BgpNeighbour as shown
     * defines no equals or hashCode, so two neighbours with the same field values are both kept.
     */
    private Set<BgpNeighbour> bgpNeighbours = new LinkedHashSet<>();
    private String localAS;

    public Set<BgpNeighbour> getBgpNeighbours() {
        return bgpNeighbours;
    }

    public void setBgpNeighbours(Set<BgpNeighbour> bgpNeighbours) {
        this.bgpNeighbours = bgpNeighbours;
    }

    public String getLocalAS() {
        return localAS;
    }

    public void setLocalAS(String localAS) {
        this.localAS = localAS;
    }

    /**
     * Adds through the getter, so it writes into whatever set setBgpNeighbours last stored. After
     * setBgpNeighbours(null), this throws NullPointerException.
     */
    public void addBgpNeighbour(BgpNeighbour value) {
        getBgpNeighbours().add(value);
    }

    public boolean isDefaultOriginate() {
        return defaultOriginate;
    }

    public void setDefaultOriginate(boolean defaultOriginate) {
        this.defaultOriginate = defaultOriginate;
    }

    public boolean isGracefulRestart() {
        return gracefulRestart;
    }

    public void setGracefulRestart(boolean gracefulRestart) {
        this.gracefulRestart = gracefulRestart;
    }

    public RouteRedistribution getRouteRedistribution() {
        return routeRedistribution;
    }

    public void setRouteRedistribution(RouteRedistribution routeRedistribution) {
        this.routeRedistribution = routeRedistribution;
    }
}
