package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT manager connectivity down event.
 */
public class NSXTManagerConnectivityDownEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTManagerConnectivityDownEvent";
}
