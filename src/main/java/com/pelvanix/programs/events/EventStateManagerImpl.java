/*
 * Turns stored events into contexts and works out whether each event is archived or disabled. The
 * key-based getEventContext loads the entity at the key's timestamp and passes it to the
 * customer-based overload, which attaches the customer's type state or builds an enabled default.
 * getState then reads only those contexts and the config store.
 */
package com.pelvanix.programs.events;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.AdminState;
import com.pelvanix.model.protobufs.EventTypeState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.EventStateManager;
import com.pelvanix.storage.config.EventStateManagerFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Event state read from the config store: the customer's state of an event's type comes from
 * {@link ProblemEventPropertiesData} (enabled, with the event's own severity, when the customer
 * has none stored); an event is archived when the key-value row {@link #archivedKey} of its
 * customer says "true". The first manager built registers itself with the
 * {@link EventStateManagerFactory}.
 */
public class EventStateManagerImpl implements EventStateManager {

    private final ConfigStore configStore;
    private final Schema schema;

    public EventStateManagerImpl(ConfigStore configStore, Schema schema) {
        this.configStore = configStore;
        this.schema = schema;
        EventStateManagerFactory.getInstance().registerIfAbsent(this);
    }

    /** @return the key-value row that marks the event archived */
    public static String archivedKey(ModelKey eventKey) {
        return "EventArchived:" + eventKey.getKey();
    }

    @Override
    public EventContext getEventContext(ModelKey.WithTime eventKey) {
        // Blocks until the async read finishes; Guava's getUnchecked rethrows a failed read as an
        // unchecked exception.
        IEntity stored = Futures.getUnchecked(ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                eventKey.getModelKey(), IEntity.class, eventKey.getTimestamp()));
        // A missing entity (null) also fails this test, so both absent and non-event entities give
        // null.
        if (!(stored instanceof IEvent)) {
            return null;
        }
        return getEventContext(eventKey.getModelKey().getCustomerId(), (IEvent) stored);
    }

    @Override
    public EventContext getEventContext(int customerId, IEvent event) {
        // forNumber yields null for a number with no ObjectType, which skips the stored-state
        // lookup and falls through to the defaults.
        ObjectType eventType = ObjectType.forNumber(ModelObjectMapper.mapObjectType(event.getEntityType()));
        EventTypeState state = eventType == null ? null
                : ProblemEventPropertiesData.getInstance(configStore).getEventTypeState(customerId, eventType);
        if (state == null) {
            EventTypeState.Builder defaults = EventTypeState.newBuilder().setAdminState(AdminState.ENABLED)
                    .setDisplayName(BaseEvent.getSimpleType(event.getEntityType()));
            // The default state gets a severity only when the event is a BaseEvent with a non-null
            // severity; otherwise severity stays unset.
            if (event instanceof BaseEvent && ((BaseEvent) event).getEventSeverity() != null) {
                defaults.setSeverity(com.google.protobuf.StringValue.of(((BaseEvent) event).getEventSeverity()));
            }
            state = defaults.build();
        }
        return new EventContext(event, state);
    }

    @Override
    public List<State> getState(List<EventContext> eventContexts) {
        List<State> states = new ArrayList<>(eventContexts.size());
        for (EventContext context : eventContexts) {
            // A context with no type state counts as enabled.
            boolean disabled = context.getEventTypeState() != null
                    && context.getEventTypeState().getAdminState() == AdminState.DISABLED;
            boolean archived = false;
            ModelKey eventKey = context.getEvent().getModelKey();
            // Events without a model key are never archived, and no key-value read is made for
            // them.
            if (eventKey != null) {
                // Only the exact text "true" archives; null, "TRUE" or any other value means not
                // archived.
                archived = "true".equals(Futures.getUnchecked(configStore.getKeyValStore()
                        .get(eventKey.getCustomerId(), archivedKey(eventKey))));
            }
            // Results keep the input order, so states.get(i) belongs to eventContexts.get(i).
            states.add(new State(archived, disabled));
        }
        return states;
    }
}
