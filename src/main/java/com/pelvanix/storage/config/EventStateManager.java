package com.pelvanix.storage.config;

import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.system.ModelKey;

import java.util.List;

/**
 * What users set on events: the context of an event (the state of its event type) and whether it
 * is archived or its kind is turned off.
 */
public interface EventStateManager {

    /** Whether an event is archived and whether its kind is turned off. */
    class State {
        public final boolean archived;
        public final boolean disabled;

        public State(boolean archived, boolean disabled) {
            this.archived = archived;
            this.disabled = disabled;
        }
    }

    /** @return the context of the event, or null when none is stored */
    EventContext getEventContext(int customerId, BaseEvent event);

    /** @return the context of the event version, or null when none is stored */
    EventContext getEventContext(ModelKey.WithTime eventKey);

    /** @return the state of each event context, in order */
    List<State> getState(List<EventContext> eventContexts);
}
