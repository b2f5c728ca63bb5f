package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.EventTypeState;

/**
 * An event together with the customer's state of its event type (admin state, severity).
 */
public class EventContext {
    private final IEvent event;
    private final EventTypeState eventTypeState;

    public EventContext(IEvent event, EventTypeState eventTypeState) {
        this.event = event;
        this.eventTypeState = eventTypeState;
    }

    public IEvent getEvent() {
        return event;
    }

    public EventTypeState getEventTypeState() {
        return eventTypeState;
    }

    @Override
    public String toString() {
        return "EventContext{event=" + event + ", eventTypeState=" + eventTypeState + "}";
    }
}
