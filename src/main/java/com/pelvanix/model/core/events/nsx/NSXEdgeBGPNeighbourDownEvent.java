/*
 * Event naming one edge and the neighbours found down on it, held as a string-to-string map; both
 * are filled through setters.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Event: NSX edge BGP neighbour down event.
 */
public class NSXEdgeBGPNeighbourDownEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXEdgeBGPNeighbourDownEvent";

    /**
     * HashMap keeps no order, and a repeated key overwrites the earlier value. The getter exposes
     * this same map for in-place edits.
     */
    private Map<String, String> downBgpNeighbours = new HashMap<>();
    private Reference edge;

    public Map<String, String> getDownBgpNeighbours() {
        return downBgpNeighbours;
    }

    public void setDownBgpNeighbours(Map<String, String> downBgpNeighbours) {
        this.downBgpNeighbours = downBgpNeighbours;
    }

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }
}
