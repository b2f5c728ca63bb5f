/*
 * Event with no state of its own; it adds only its ENTITY_TYPE string.
 */
package com.pelvanix.model.core.events;

/**
 * Event: module unhealthy event.
 */
public class ModuleUnhealthyEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.ModuleUnhealthyEvent";
}
