/*
 * Event for a gateway whose SIC status reads not communicating, holding a reference to that
 * gateway on top of the base event fields.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: checkpoint gateway sic status not communicating event.
 */
public class CheckpointGatewaySicStatusNotCommunicatingEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.CheckpointGatewaySicStatusNotCommunicatingEvent";

    private Reference gateway;

    public Reference getGateway() {
        return gateway;
    }

    public void setGateway(Reference gateway) {
        this.gateway = gateway;
    }
}
