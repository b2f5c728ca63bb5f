package com.pelvanix.programs.events;

import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.EventTypeState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The properties of the event types: each customer's state of an event type (display name, help
 * text, severity, admin state), kept in the config store's key-value table, one row per customer
 * and type, in protobuf text format.
 */
public class ProblemEventPropertiesData {

    private static final Map<ConfigStore, ProblemEventPropertiesData> INSTANCES = new ConcurrentHashMap<>();

    private final ConfigStore configStore;

    private ProblemEventPropertiesData(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** @return the one instance of the config store */
    public static ProblemEventPropertiesData getInstance(ConfigStore configStore) {
        return INSTANCES.computeIfAbsent(configStore, ProblemEventPropertiesData::new);
    }

    /** @return the key-value row of the customer's state of the event type */
    public static String eventTypeStateKey(ObjectType eventType) {
        return "EventTypeState:" + eventType.name();
    }

    /**
     * @return the customer's state of the event type, or null when the customer has none stored
     */
    public EventTypeState getEventTypeState(int customerId, ObjectType eventType) throws Exception {
        String text = configStore.getKeyValStore().get(customerId, eventTypeStateKey(eventType)).get();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        EventTypeState.Builder state = EventTypeState.newBuilder();
        TextFormat.merge(text, state);
        return state.build();
    }
}
