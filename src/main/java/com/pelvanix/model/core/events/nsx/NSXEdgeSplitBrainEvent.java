/*
 * Event linking one edge reference to the set of virtual machine references reported active for
 * it.
 */
package com.pelvanix.model.core.events.nsx;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX edge split brain event.
 */
public class NSXEdgeSplitBrainEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXEdgeSplitBrainEvent";
    /**
     * LinkedHashSet keeps first-added order and drops a Reference equal to one already present.
     * Callers may add to the returned set directly.
     */
    private Set<Reference> activeVMs = new LinkedHashSet<>();

    private Reference edge;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Set<Reference> getActiveVMs() {
        return activeVMs;
    }

    public void setActiveVMs(Set<Reference> activeVMs) {
        this.activeVMs = activeVMs;
    }
}
