/*
 * Problem event holding one edge reference plus the edge's state as text.
 */
package com.pelvanix.model.core.events.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;

/**
 * Event: velo cloud edge down event.
 */
public class VeloCloudEdgeDownEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VeloCloudEdgeDownEvent";
    /**
     * Kept as the raw string given to the setter; no check against known states is made here.
     */
    private String edgeState;

    private Reference edge;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public String getEdgeState() {
        return edgeState;
    }

    public void setEdgeState(String edgeState) {
        this.edgeState = edgeState;
    }
}
