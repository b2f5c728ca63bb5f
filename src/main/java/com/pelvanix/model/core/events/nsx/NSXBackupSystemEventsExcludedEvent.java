package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX backup system events excluded event.
 */
public class NSXBackupSystemEventsExcludedEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXBackupSystemEventsExcludedEvent";
}
