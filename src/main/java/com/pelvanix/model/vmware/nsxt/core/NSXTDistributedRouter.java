package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt distributed router as the programs store it in the config store.
 */
public class NSXTDistributedRouter extends BaseDataEntity {
    private List<Reference> logicalRouters = new ArrayList<>();
    private Reference parentRouter;
    private Set<Reference> routerInterfaces = new HashSet<>();
    private ScopeType scopeType;
    private Set<Reference> transportNodes = new HashSet<>();
    private Set<Reference> transportZones = new HashSet<>();

    public List<Reference> getLogicalRouters() {
        return logicalRouters;
    }

    public void setLogicalRouters(List<Reference> logicalRouters) {
        this.logicalRouters = logicalRouters;
    }

    public Reference getParentRouter() {
        return parentRouter;
    }

    public void setParentRouter(Reference parentRouter) {
        this.parentRouter = parentRouter;
    }

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public Set<Reference> getTransportNodes() {
        return transportNodes;
    }

    public void setTransportNodes(Set<Reference> transportNodes) {
        this.transportNodes = transportNodes;
    }

    public Set<Reference> getTransportZones() {
        return transportZones;
    }

    public void setTransportZones(Set<Reference> transportZones) {
        this.transportZones = transportZones;
    }
}
