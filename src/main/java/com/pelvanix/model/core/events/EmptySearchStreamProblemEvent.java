package com.pelvanix.model.core.events;

/**
 * Event: empty search stream problem event.
 */
public class EmptySearchStreamProblemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EmptySearchStreamProblemEvent";
}
