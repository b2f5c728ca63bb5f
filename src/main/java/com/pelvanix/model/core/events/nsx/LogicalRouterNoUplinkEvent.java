package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: logical router no uplink event.
 */
public class LogicalRouterNoUplinkEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LogicalRouterNoUplinkEvent";
}
