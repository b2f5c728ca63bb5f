package com.pelvanix.model.core.events;

/**
 * Event: L2 network diameter exceeded event.
 */
public class L2NetworkDiameterExceededEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.L2NetworkDiameterExceededEvent";
}
