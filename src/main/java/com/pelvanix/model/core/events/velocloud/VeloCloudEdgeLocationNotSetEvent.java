package com.pelvanix.model.core.events.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: velo cloud edge location not set event.
 */
public class VeloCloudEdgeLocationNotSetEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VeloCloudEdgeLocationNotSetEvent";

    private Reference edge;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }
}
