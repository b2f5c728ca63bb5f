/*
 * Problem event, built on BaseProblem rather than BaseEvent, that carries one virtual server
 * reference, null until setVirtualServer is called.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: LB pool down event.
 */
public class LBPoolDownEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LBPoolDownEvent";

    private Reference virtualServer;

    public Reference getVirtualServer() {
        return virtualServer;
    }

    public void setVirtualServer(Reference virtualServer) {
        this.virtualServer = virtualServer;
    }
}
