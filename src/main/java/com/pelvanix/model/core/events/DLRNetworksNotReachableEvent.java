/*
 * Event listing networks that cannot be reached, with references to an edge and to ldr, the edge's
 * name as text, and a vendor type string. The impacted networks start as an empty ordered set, so
 * callers can add to getImpactedNetworks directly.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: DLR networks not reachable event.
 */
public class DLRNetworksNotReachableEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DLRNetworksNotReachableEvent";

    private Reference edge;
    /**
     * Stored next to the edge reference but not derived from it; the two are set separately, and
     * nothing keeps them in step.
     */
    private String edgeName;
    private Set<Reference> impactedNetworks = new LinkedHashSet<>();
    private Reference ldr;
    private String vendorType;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public String getEdgeName() {
        return edgeName;
    }

    public void setEdgeName(String edgeName) {
        this.edgeName = edgeName;
    }

    public Set<Reference> getImpactedNetworks() {
        return impactedNetworks;
    }

    public void setImpactedNetworks(Set<Reference> impactedNetworks) {
        this.impactedNetworks = impactedNetworks;
    }

    public Reference getLdr() {
        return ldr;
    }

    public void setLdr(Reference ldr) {
        this.ldr = ldr;
    }

    public String getVendorType() {
        return vendorType;
    }

    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;
    }
}
