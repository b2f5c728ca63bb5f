/*
 * An event type with no fields of its own, identified solely by its class and ENTITY_TYPE
 * constant.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: stig default passwd event.
 */
public class StigDefaultPasswdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.StigDefaultPasswdEvent";
}
