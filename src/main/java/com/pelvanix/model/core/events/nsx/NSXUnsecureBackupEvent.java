/*
 * Event type with no fields of its own; beyond the inherited base event it adds only its
 * ENTITY_TYPE string.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;

/**
 * Event: NSX unsecure backup event.
 */
public class NSXUnsecureBackupEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXUnsecureBackupEvent";
}
