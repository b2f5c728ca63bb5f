/*
 * Event that carries one L2 network reference on top of the inherited event state; the reference
 * is null until setL2Network stores one.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: L2 network with no v ms event.
 */
public class L2NetworkWithNoVMsEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.L2NetworkWithNoVMsEvent";

    private Reference l2Network;

    public Reference getL2Network() {
        return l2Network;
    }

    public void setL2Network(Reference l2Network) {
        this.l2Network = l2Network;
    }
}
