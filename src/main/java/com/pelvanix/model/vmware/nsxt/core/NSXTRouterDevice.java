/*
 * Stores an NSX-T router: References to its distributed router, edge cluster, linked and service
 * routers, interfaces, BGP connections and logical routers, along with its HA, operation and
 * failover modes, type, scope type, sub types and a RouterConfig. Every collection starts empty
 * and is returned live, and each setter replaces it with the caller's instance. The two add
 * methods differ: BGP connections rely on set semantics, while logical routers sit in a list that
 * addLogicalRouter guards against repeats.
 */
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
 * The canonical nsxt router device as the programs store it in the config store.
 */
public class NSXTRouterDevice extends BaseDataEntity {
    private Set<Reference> bgpConnections = new HashSet<>();
    private Reference distributedRouter;
    private Reference edgeCluster;
    private String highAvailabilityMode;
    private Set<Reference> linkedRouters = new HashSet<>();
    /**
     * A List rather than a Set, so insertion order is kept. Only addLogicalRouter skips values
     * already present; setLogicalRouters or direct adds through the getter can still bring in
     * duplicates.
     */
    private List<Reference> logicalRouters = new ArrayList<>();
    private String operationMode;
    private RouterConfig routerConfig;
    private Set<Reference> routerInterfaces = new HashSet<>();
    private ScopeType scopeType;
    private Set<Reference> serviceRouters = new HashSet<>();
    /**
     * Integer codes whose meaning is not defined here; stored as passed.
     */
    private Set<Integer> subTypes = new HashSet<>();
    private String type;
    private String failoverMode;

    public Set<Reference> getBgpConnections() {
        return bgpConnections;
    }

    public void setBgpConnections(Set<Reference> bgpConnections) {
        this.bgpConnections = bgpConnections;
    }

    public Reference getDistributedRouter() {
        return distributedRouter;
    }

    public void setDistributedRouter(Reference distributedRouter) {
        this.distributedRouter = distributedRouter;
    }

    public Reference getEdgeCluster() {
        return edgeCluster;
    }

    public void setEdgeCluster(Reference edgeCluster) {
        this.edgeCluster = edgeCluster;
    }

    public String getHighAvailabilityMode() {
        return highAvailabilityMode;
    }

    public void setHighAvailabilityMode(String highAvailabilityMode) {
        this.highAvailabilityMode = highAvailabilityMode;
    }

    public Set<Reference> getLinkedRouters() {
        return linkedRouters;
    }

    public void setLinkedRouters(Set<Reference> linkedRouters) {
        this.linkedRouters = linkedRouters;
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

    public Set<Reference> getServiceRouters() {
        return serviceRouters;
    }

    public void setServiceRouters(Set<Reference> serviceRouters) {
        this.serviceRouters = serviceRouters;
    }

    public Set<Integer> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(Set<Integer> subTypes) {
        this.subTypes = subTypes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Checks contains before adding, which compares with Reference.equals across the whole list,
     * so each call costs time in proportion to the list's length. For example, adding r1, r2 and
     * then r1 again leaves [r1, r2].
     */
    public void addLogicalRouter(Reference value) {
        if (!getLogicalRouters().contains(value)) {
            getLogicalRouters().add(value);
        }
    }

    /**
     * No check is made here; the HashSet itself drops a Reference equal to one already present, so
     * adding c1 twice leaves one entry.
     */
    public void addBgpConnection(Reference value) {
        getBgpConnections().add(value);
    }

    public String getFailoverMode() {
        return failoverMode;
    }

    public void setFailoverMode(String failoverMode) {
        this.failoverMode = failoverMode;
    }
}
