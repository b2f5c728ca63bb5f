/*
 * Ties a virtual distributed routing event to a host, a layer 2 network and a router by reference,
 * and keeps dvsName as plain text beside them.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: virtual distributed routing event.
 */
public class VirtualDistributedRoutingEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VirtualDistributedRoutingEvent";

    /**
     * This is a String rather than a Reference, so it points to no model object, and it may be
     * null or empty.
     */
    private String dvsName;
    private Reference host;
    private Reference layer2Network;
    private Reference router;

    public String getDvsName() {
        return dvsName;
    }

    public void setDvsName(String dvsName) {
        this.dvsName = dvsName;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Reference getRouter() {
        return router;
    }

    public void setRouter(Reference router) {
        this.router = router;
    }
}
