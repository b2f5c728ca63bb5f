/*
 * Adds to NSXManagerBaseEvent three references: a host, an edge VM and an ldrVM, each set and read
 * on its own.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: logical router deployed on ecmp edge host event.
 */
public class LogicalRouterDeployedOnEcmpEdgeHostEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LogicalRouterDeployedOnEcmpEdgeHostEvent";

    /**
     * The three fields are independent; nothing here checks that either VM relates to the given
     * host, and any of them may be null.
     */
    private Reference edgeVM;
    private Reference host;
    private Reference ldrVM;

    public Reference getEdgeVM() {
        return edgeVM;
    }

    public void setEdgeVM(Reference edgeVM) {
        this.edgeVM = edgeVM;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getLdrVM() {
        return ldrVM;
    }

    public void setLdrVM(Reference ldrVM) {
        this.ldrVM = ldrVM;
    }
}
