package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX backup audit log excluded event.
 */
public class NSXBackupAuditLogExcludedEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXBackupAuditLogExcludedEvent";
}
