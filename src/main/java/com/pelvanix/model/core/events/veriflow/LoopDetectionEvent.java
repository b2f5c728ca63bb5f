/*
 * Event whose only field of its own is a raw event string, kept exactly as the setter receives it,
 * with no parsing.
 */
package com.pelvanix.model.core.events.veriflow;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: loop detection event.
 */
public class LoopDetectionEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LoopDetectionEvent";

    private String rawEventString;

    public String getRawEventString() {
        return rawEventString;
    }

    public void setRawEventString(String rawEventString) {
        this.rawEventString = rawEventString;
    }
}
