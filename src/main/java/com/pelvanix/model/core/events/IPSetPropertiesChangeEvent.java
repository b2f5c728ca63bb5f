package com.pelvanix.model.core.events;

/**
 * Event: IP set properties change event.
 */
public class IPSetPropertiesChangeEvent extends EntityPropertiesChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.IPSetPropertiesChangeEvent";
}
