package com.pelvanix.model.core.events;

/**
 * Event: security group properties change event.
 */
public class SecurityGroupPropertiesChangeEvent extends EntityPropertiesChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SecurityGroupPropertiesChangeEvent";
}
