package com.pelvanix.model.core.events;

/**
 * A event context, as part of the model.
 */
public class EventContext {
    private String eventTypeState;

    public String getEventTypeState() {
        return eventTypeState;
    }

    public void setEventTypeState(String eventTypeState) {
        this.eventTypeState = eventTypeState;
    }
}
