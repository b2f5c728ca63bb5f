package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: AWS entity limit event.
 */
public class AWSEntityLimitEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AWSEntityLimitEvent";

    public AWSEntityLimitEvent() {
    }

    /** An event of the given object type, for the kinds of event this class serves. */
    public AWSEntityLimitEvent(ObjectType eventObjectType) {
        setEventObjectType(eventObjectType);
    }
}
