package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSX edge split brain event.
 */
public class NSXEdgeSplitBrainEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXEdgeSplitBrainEvent";

    private Reference edge;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }
}
