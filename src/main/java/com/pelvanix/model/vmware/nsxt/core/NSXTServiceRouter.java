package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouterConfig;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt service router as the programs store it in the config store.
 */
public class NSXTServiceRouter extends BaseDataEntity {
    private Reference activeTransportNode;
    private List<Reference> logicalRouters = new ArrayList<>();
    private String operationMode;
    private Reference parentRouter;
    private RouterConfig routerConfig;
    private Set<Reference> routerInterfaces = new HashSet<>();
    private ScopeType scopeType;
    private Set<Reference> transportNodes = new HashSet<>();
    private Set<Reference> transportZones = new HashSet<>();

    public Reference getActiveTransportNode() {
        return activeTransportNode;
    }

    public void setActiveTransportNode(Reference activeTransportNode) {
        this.activeTransportNode = activeTransportNode;
    }

    public List<Reference> getLogicalRouters() {
        return logicalRouters;
    }

    public void setLogicalRouters(List<Reference> logicalRouters) {
        this.logicalRouters = logicalRouters;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public Reference getParentRouter() {
        return parentRouter;
    }

    public void setParentRouter(Reference parentRouter) {
        this.parentRouter = parentRouter;
    }

    public RouterConfig getRouterConfig() {
        return routerConfig;
    }

    public void setRouterConfig(RouterConfig routerConfig) {
        this.routerConfig = routerConfig;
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
