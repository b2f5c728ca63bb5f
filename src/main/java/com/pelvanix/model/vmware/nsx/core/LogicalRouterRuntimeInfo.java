package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical logical router runtime info as the programs store it in the config store.
 */
public class LogicalRouterRuntimeInfo extends BaseDataEntity {
    private Set<Reference> hosts = new HashSet<>();
    private Set<Route> routeData = new HashSet<>();
    private Set<ModelKey> routes = new HashSet<>();

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public Set<Route> getRouteData() {
        return routeData;
    }

    public void setRouteData(Set<Route> routeData) {
        this.routeData = routeData;
    }

    public Set<ModelKey> getRoutes() {
        return routes;
    }

    /**
     * Keeps its own copy of the routes, so that routes can be added and deleted afterwards (a
     * caller may clear them with an immutable empty set).
     */
    public void setRoutes(Set<ModelKey> routes) {
        this.routes = routes == null ? new HashSet<>() : new HashSet<>(routes);
    }

    public void addRoute(ModelKey route) {
        getRoutes().add(route);
    }

    public void deleteRoute(ModelKey route) {
        routes.remove(route);
    }
}
