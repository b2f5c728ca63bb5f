package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT system event.
 */
public class NSXTSystemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTSystemEvent";

    private String eventStatus;
    private Reference nsxtManager;
    private Reference sourceComp;

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public Reference getNsxtManager() {
        return nsxtManager;
    }

    public void setNsxtManager(Reference nsxtManager) {
        this.nsxtManager = nsxtManager;
    }

    public Reference getSourceComp() {
        return sourceComp;
    }

    public void setSourceComp(Reference sourceComp) {
        this.sourceComp = sourceComp;
    }
}
