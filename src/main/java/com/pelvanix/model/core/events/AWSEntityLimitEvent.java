package com.pelvanix.model.core.events;

/**
 * Event: AWS entity limit event.
 */
public class AWSEntityLimitEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AWSEntityLimitEvent";
}
