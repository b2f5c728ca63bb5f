package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT excluded vm flow event.
 */
public class NSXTExcludedVmFlowEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTExcludedVmFlowEvent";
}
