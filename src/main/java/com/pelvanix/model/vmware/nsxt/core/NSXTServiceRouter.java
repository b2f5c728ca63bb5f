/*
 * Holds a service router's place in the stored model, on top of what RouterDevice keeps: the
 * parent router it belongs to, the one transport node active for it, and the sets of transport
 * nodes and zones it spans. Each member is a plain accessor over one field, so no call order is
 * needed.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouterConfig;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt service router as the programs store it in the config store.
 */
public class NSXTServiceRouter extends RouterDevice {
    /**
     * Null until set, and nothing here checks that this node is also one of the references in
     * transportNodes.
     */
    private Reference activeTransportNode;
    private String operationMode;
    private Reference parentRouter;
    /**
     * Both sets start empty rather than null. Their getters return the live set, so adding to a
     * returned set changes this router directly.
     */
    private Set<Reference> transportNodes = new HashSet<>();
    private Set<Reference> transportZones = new HashSet<>();

    public Reference getActiveTransportNode() {
        return activeTransportNode;
    }

    public void setActiveTransportNode(Reference activeTransportNode) {
        this.activeTransportNode = activeTransportNode;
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



    public Set<Reference> getTransportNodes() {
        return transportNodes;
    }

    /**
     * Stores the given set itself, not a copy; passing null replaces the empty default with null.
     */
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
