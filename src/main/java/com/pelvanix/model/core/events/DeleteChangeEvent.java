/*
 * Marker event for deletions that only fixes its entity type string.
 */
package com.pelvanix.model.core.events;

/**
 * Event: delete change event.
 */
public class DeleteChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DeleteChangeEvent";
}
