/*
 * Event that carries one manager reference in nsxtManager on top of the inherited event state; the
 * field is null until setNsxtManager stores a reference.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: NSXT standalone hosts event.
 */
public class NSXTStandaloneHostsEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTStandaloneHostsEvent";

    private Reference nsxtManager;

    public Reference getNsxtManager() {
        return nsxtManager;
    }

    public void setNsxtManager(Reference nsxtManager) {
        this.nsxtManager = nsxtManager;
    }
}
