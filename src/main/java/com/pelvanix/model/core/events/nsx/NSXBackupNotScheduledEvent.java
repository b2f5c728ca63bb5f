package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX backup not scheduled event.
 */
public class NSXBackupNotScheduledEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXBackupNotScheduledEvent";
}
