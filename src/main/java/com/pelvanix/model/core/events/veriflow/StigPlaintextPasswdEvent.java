/*
 * Declares only an ENTITY_TYPE constant. Every other bit of state comes from BaseEvent.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: stig plaintext passwd event.
 */
public class StigPlaintextPasswdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.StigPlaintextPasswdEvent";
}
