package com.pelvanix.model.core;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: interface threshold exceeded event.
 */
public class InterfaceThresholdExceededEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.InterfaceThresholdExceededEvent";
}
