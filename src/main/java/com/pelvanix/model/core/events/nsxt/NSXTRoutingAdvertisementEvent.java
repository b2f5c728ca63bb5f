/*
 * Marker event on BaseEvent with no fields beyond its ENTITY_TYPE string.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT routing advertisement event.
 */
public class NSXTRoutingAdvertisementEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTRoutingAdvertisementEvent";
}
