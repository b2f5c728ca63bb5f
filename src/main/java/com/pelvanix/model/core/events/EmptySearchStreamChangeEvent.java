package com.pelvanix.model.core.events;

/**
 * Event: empty search stream change event.
 */
public class EmptySearchStreamChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EmptySearchStreamChangeEvent";
}
