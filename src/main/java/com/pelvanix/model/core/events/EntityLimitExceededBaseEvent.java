package com.pelvanix.model.core.events;

/**
 * Event: entity limit exceeded base event.
 */
public class EntityLimitExceededBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EntityLimitExceededBaseEvent";
}
