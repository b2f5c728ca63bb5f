/*
 * A BaseEvent subtype with no fields, told apart from the others only by its class and
 * ENTITY_TYPE.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: stig account passwd event.
 */
public class StigAccountPasswdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.StigAccountPasswdEvent";
}
