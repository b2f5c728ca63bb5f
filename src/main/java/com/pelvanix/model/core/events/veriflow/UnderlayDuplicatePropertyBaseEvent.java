package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: underlay duplicate property base event.
 */
public class UnderlayDuplicatePropertyBaseEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.UnderlayDuplicatePropertyBaseEvent";
}
