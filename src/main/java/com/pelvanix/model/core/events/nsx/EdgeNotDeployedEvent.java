/*
 * Adds an edge status string to NSXManagerBaseEvent; the text is stored as given, and no set of
 * allowed values is checked here.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: edge not deployed event.
 */
public class EdgeNotDeployedEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EdgeNotDeployedEvent";
    private String edgeStatus;

    public String getEdgeStatus() {
        return edgeStatus;
    }

    public void setEdgeStatus(String edgeStatus) {
        this.edgeStatus = edgeStatus;
    }
}
