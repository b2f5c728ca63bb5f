/*
 * Extends the generic router device with the router above it and the transport nodes and zones it
 * spans, each held as a Reference.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt distributed router as the programs store it in the config store.
 */
public class NSXTDistributedRouter extends RouterDevice {
    private Reference parentRouter;
    /**
     * Starts as an empty HashSet, so a caller can add to the getter's result at once; a Reference
     * equal to one already present is kept only once.
     */
    private Set<Reference> transportNodes = new HashSet<>();
    private Set<Reference> transportZones = new HashSet<>();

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
     * Replaces the whole set with the caller's own instance, not a copy; passing null makes the
     * getter return null.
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
