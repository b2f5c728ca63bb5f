/*
 * Marker event on BaseEvent with no fields beyond ENTITY_TYPE, so any data it carries comes from
 * BaseEvent.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT controller connectivity degraded event.
 */
public class NSXTControllerConnectivityDegradedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTControllerConnectivityDegradedEvent";
}
