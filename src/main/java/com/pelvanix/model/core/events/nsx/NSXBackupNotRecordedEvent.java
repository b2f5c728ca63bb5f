package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX backup not recorded event.
 */
public class NSXBackupNotRecordedEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXBackupNotRecordedEvent";
}
