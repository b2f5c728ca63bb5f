package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT standalone hosts without vc event.
 */
public class NSXTStandaloneHostsWithoutVcEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTStandaloneHostsWithoutVcEvent";
}
