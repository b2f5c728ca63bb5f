package com.pelvanix.storage.config;

import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;

import java.util.List;

/**
 * Reads the state of events: the customer's state of an event's type and the state of each event.
 */
public interface EventStateManager {

    /** The state of one event. */
    class State {
        /** The event was archived. */
        public boolean archived;
        /** The event's type is disabled for the customer. */
        public boolean disabled;

        public State(boolean archived, boolean disabled) {
            this.archived = archived;
            this.disabled = disabled;
        }

        @Override
        public String toString() {
            return "State{archived=" + archived + ", disabled=" + disabled + "}";
        }
    }

    /**
     * @return the context of the event stored at the key as of the time, or null when no event is
     * stored there then
     */
    EventContext getEventContext(ModelKey.WithTime eventKey);

    /** @return the context of the event for the customer */
    EventContext getEventContext(int customerId, IEvent event);

    /** @return the state of each event, in the order of the contexts */
    List<State> getState(List<EventContext> eventContexts);
}
