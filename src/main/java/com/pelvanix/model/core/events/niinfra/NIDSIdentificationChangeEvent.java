/*
 * Adds nothing to BaseEvent beyond its own class and the ENTITY_TYPE string.
 */
package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NIDS identification change event.
 */
public class NIDSIdentificationChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NIDSIdentificationChangeEvent";
}
