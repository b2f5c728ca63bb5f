package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT no uplink connectivity event.
 */
public class NSXTNoUplinkConnectivityEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTNoUplinkConnectivityEvent";
}
