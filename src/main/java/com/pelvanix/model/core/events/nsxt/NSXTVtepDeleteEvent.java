/*
 * Marker event on BaseEvent that adds only its ENTITY_TYPE string.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT vtep delete event.
 */
public class NSXTVtepDeleteEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTVtepDeleteEvent";
}
