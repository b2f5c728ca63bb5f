/*
 * Records which networks cannot be reached through one edge: a single edge and physicalVRF
 * reference plus an ordered set of impacted networks. The set starts empty, and
 * setImpactedNetworks stores the caller's own set, so later changes to that set show through
 * getImpactedNetworks.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: edge networks not reachable event.
 */
public class EdgeNetworksNotReachableEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeNetworksNotReachableEvent";

    private Reference edge;
    private Set<Reference> impactedNetworks = new LinkedHashSet<>();
    private Reference physicalVRF;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Set<Reference> getImpactedNetworks() {
        return impactedNetworks;
    }

    public void setImpactedNetworks(Set<Reference> impactedNetworks) {
        this.impactedNetworks = impactedNetworks;
    }

    public Reference getPhysicalVRF() {
        return physicalVRF;
    }

    public void setPhysicalVRF(Reference physicalVRF) {
        this.physicalVRF = physicalVRF;
    }
}
