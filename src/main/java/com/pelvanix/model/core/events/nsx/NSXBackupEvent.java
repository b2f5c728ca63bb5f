/*
 * Adds no fields to BaseEvent; only its class and ENTITY_TYPE set it apart.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NSX backup event.
 */
public class NSXBackupEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXBackupEvent";
}
