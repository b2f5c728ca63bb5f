package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSXT no tz attached on tn event.
 */
public class NSXTNoTzAttachedOnTnEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTNoTzAttachedOnTnEvent";
}
