package com.pelvanix.model.core.events;

/**
 * Event: security tag properties change event.
 */
public class SecurityTagPropertiesChangeEvent extends EntityPropertiesChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SecurityTagPropertiesChangeEvent";
}
