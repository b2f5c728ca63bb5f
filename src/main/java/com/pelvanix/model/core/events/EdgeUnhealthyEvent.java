/*
 * Describes an unhealthy edge as a problem, with one datacenter reference, one edge device
 * reference and an ordered set of edge VMs.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: edge unhealthy event.
 */
public class EdgeUnhealthyEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeUnhealthyEvent";

    private Reference datacenter;
    private Reference edgeDevice;
    private Set<Reference> edgeVMs = new LinkedHashSet<>();

    public Reference getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(Reference datacenter) {
        this.datacenter = datacenter;
    }

    public Reference getEdgeDevice() {
        return edgeDevice;
    }

    public void setEdgeDevice(Reference edgeDevice) {
        this.edgeDevice = edgeDevice;
    }

    public Set<Reference> getEdgeVMs() {
        return edgeVMs;
    }

    public void setEdgeVMs(Set<Reference> edgeVMs) {
        this.edgeVMs = edgeVMs;
    }

    /**
     * Adds through the getter, so the VM lands in whatever set setEdgeVMs last stored. A Reference
     * already in that set is not added again, and a null set makes this throw
     * NullPointerException.
     */
    public void addEdgeVM(Reference value) {
        getEdgeVMs().add(value);
    }
}
