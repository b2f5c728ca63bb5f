/*
 * Subclasses BaseEvent without adding fields. The type itself, plus ENTITY_TYPE, is its whole
 * content.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: stig mgmt passwd event.
 */
public class StigMgmtPasswdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.StigMgmtPasswdEvent";
}
