package com.pelvanix.model.core.events;

/**
 * Event: LB virtual server disable event.
 */
public class LBVirtualServerDisableEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LBVirtualServerDisableEvent";
}
