package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A ip route table, as part of the model.
 */
public class IpRouteTable {
    private Set<IpRouteEntry> ipRoutes = new LinkedHashSet<>();
    private List<IpRouteEntry> ipV4Routes = new ArrayList<>();
    private String ipv6routes;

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

    public void addIpV4Route(IpRouteEntry value) {
        getIpV4Routes().add(value);
    }
}
