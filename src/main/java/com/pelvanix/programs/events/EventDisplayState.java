package com.pelvanix.programs.events;

import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.events.IEvent;

/**
 * An event as it is shown: the event of an event context.
 */
public class EventDisplayState {

    private final IEvent event;

    public EventDisplayState(EventContext eventContext) {
        this.event = eventContext.getEvent();
    }

    public IEvent getEvent() {
        return event;
    }
}
