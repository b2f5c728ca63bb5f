/*
 * Problem event holding a single edge reference, null until setEdge is called; it carries no
 * location value itself.
 */
package com.pelvanix.model.core.events.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;

/**
 * Event: velo cloud edge location not set event.
 */
public class VeloCloudEdgeLocationNotSetEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VeloCloudEdgeLocationNotSetEvent";

    private Reference edge;

    /**
     * Returns the stored Reference itself, not a copy.
     */
    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }
}
