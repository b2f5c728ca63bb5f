package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: NI infra event.
 */
public class NIInfraEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NIInfraEvent";
}
