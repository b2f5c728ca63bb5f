/*
 * Event for one edge that splits neighbour references into two insertion-ordered sets: those down
 * and those still running. Nothing here stops one reference from sitting in both sets at once.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: NSX ospf neighbor down event.
 */
public class NSXOspfNeighborDownEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXOspfNeighborDownEvent";

    /**
     * Both sets start empty, so the getters return non-null until a setter is given null.
     */
    private Set<Reference> downOspfNeighbours = new LinkedHashSet<>();
    private Reference edge;
    private Set<Reference> runningOspfNeighbours = new LinkedHashSet<>();

    public Set<Reference> getDownOspfNeighbours() {
        return downOspfNeighbours;
    }

    /**
     * Replaces the whole set with the one passed in, stored as given and not copied.
     */
    public void setDownOspfNeighbours(Set<Reference> downOspfNeighbours) {
        this.downOspfNeighbours = downOspfNeighbours;
    }

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Set<Reference> getRunningOspfNeighbours() {
        return runningOspfNeighbours;
    }

    public void setRunningOspfNeighbours(Set<Reference> runningOspfNeighbours) {
        this.runningOspfNeighbours = runningOspfNeighbours;
    }
}
