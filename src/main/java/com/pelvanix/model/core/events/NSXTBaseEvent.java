package com.pelvanix.model.core.events;

/**
 * Event: NSXT base event.
 */
public class NSXTBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTBaseEvent";
}
