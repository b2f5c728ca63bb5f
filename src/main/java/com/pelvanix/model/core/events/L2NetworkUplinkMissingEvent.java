package com.pelvanix.model.core.events;

/**
 * Event: L2 network uplink missing event.
 */
public class L2NetworkUplinkMissingEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.L2NetworkUplinkMissingEvent";
}
