package com.pelvanix.model.core.events;

/**
 * Event: nsxtbase event.
 */
public class NSXTBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTBaseEvent";

}
