/*
 * Adds no state to BaseEvent. Its class and ENTITY_TYPE string are its only distinguishing marks.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: stig console passwd event.
 */
public class StigConsolePasswdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.StigConsolePasswdEvent";
}
