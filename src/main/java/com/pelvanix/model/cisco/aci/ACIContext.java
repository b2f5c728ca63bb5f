/*
 * Holds a context's node link and its lists of router-interface and route links as ACIReference
 * values, on top of ACIBase's id, manager id and name.
 */
package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIContext extends ACIBase {
    private ACIReference node;
    /**
     * Both lists start empty rather than null, so a getter returns a usable collection until a
     * setter stores null.
     */
    private Collection<ACIReference> routerInterfaces = new ArrayList<>();
    private Collection<ACIReference> routes = new ArrayList<>();

    public ACIReference getNode() {
        return node;
    }

    public void setNode(ACIReference node) {
        this.node = node;
    }

    public Collection<ACIReference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Collection<ACIReference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public Collection<ACIReference> getRoutes() {
        return routes;
    }

    public void setRoutes(Collection<ACIReference> routes) {
        this.routes = routes;
    }
}
