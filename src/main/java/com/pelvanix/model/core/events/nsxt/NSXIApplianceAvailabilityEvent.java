/*
 * Event type extending BaseEvent directly, with no fields of its own beyond its ENTITY_TYPE
 * string.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXI appliance availability event.
 */
public class NSXIApplianceAvailabilityEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXIApplianceAvailabilityEvent";
}
