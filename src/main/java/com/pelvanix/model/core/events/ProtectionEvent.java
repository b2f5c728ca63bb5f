package com.pelvanix.model.core.events;

/**
 * Event: protection event.
 */
public class ProtectionEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ProtectionEvent";
}
