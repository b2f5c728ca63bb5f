/*
 * Keeps a device's routes in a set read as the table, a list of IPv4 routes and a list of IPv6
 * routes, plus a plain ipv6routes string.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A ip route table, as part of the model.
 */
public class IpRouteTable {
    /**
     * IpRouteEntry keeps Object's equality, so this set drops only the same instance added twice.
     */
    private Set<IpRouteEntry> ipRoutes = new LinkedHashSet<>();
    private List<IpRouteEntry> ipV4Routes = new ArrayList<>();
    private String ipv6routes;
    private List<IpRouteEntry> ipV6Routes = new ArrayList<>();

    public Set<IpRouteEntry> getIpRoutes() {
        return ipRoutes;
    }

    public void setIpRoutes(Set<IpRouteEntry> ipRoutes) {
        this.ipRoutes = ipRoutes;
    }

    public List<IpRouteEntry> getIpV4Routes() {
        return ipV4Routes;
    }

    public void setIpV4Routes(List<IpRouteEntry> ipV4Routes) {
        this.ipV4Routes = ipV4Routes;
    }

    public String getIpv6routes() {
        return ipv6routes;
    }

    public void setIpv6routes(String ipv6routes) {
        this.ipv6routes = ipv6routes;
    }

    /** Adds an IPv4 route to the routes the table's readers read ({@link #getIpRoutes()}). */
    public void addIpV4Route(IpRouteEntry value) {
        // Writes to ipRoutes, not to the ipV4Routes list.
        getIpRoutes().add(value);
    }

    public List<IpRouteEntry> getIpV6Routes() {
        return ipV6Routes;
    }

    public void setIpV6Routes(List<IpRouteEntry> ipV6Routes) {
        this.ipV6Routes = ipV6Routes;
    }

    public void addIpV6Route(IpRouteEntry value) {
        // Goes to the list, which keeps order and duplicates.
        getIpV6Routes().add(value);
    }
}
