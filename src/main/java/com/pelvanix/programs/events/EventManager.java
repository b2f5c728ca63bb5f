package com.pelvanix.programs.events;

import com.google.common.base.Throwables;
import com.google.common.hash.Hashing;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.EventKey;
import com.pelvanix.programs.ListEventKeys;
import com.pelvanix.storage.config.ConfigStore;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the problems a program has open. A run's events are compared with the events
 * left open by the previous run through an event key made of the event's type and the entities it
 * is about, so that a new problem opens, a problem still present is carried over and a problem
 * that disappeared closes.
 */
public class EventManager {

    private static final Logger logger = LoggerFactory.getLogger(EventManager.class);

    /** The config store whose customers' events this manager tracks. */
    private final ConfigStore configStore;

    public EventManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * The outcome of one run of {@link #processEvents}.
     */
    public static class EventPostProcessContainer {
        /** Events of this run whose key was not open before, by event key. */
        public List<Map.Entry<String, IEvent>> newEvents = new ArrayList<>();
        /** Keys open before that no event of this run has. */
        public List<EventKey> closedEvents = new ArrayList<>();
        /** Keys open before that an event of this run still has. */
        public List<EventKey> carriedOverEvents = new ArrayList<>();
        /** Carried-over events whose related entities changed since the previous run, by event key. */
        public List<Map.Entry<String, IEvent>> dataMutableEvents = new ArrayList<>();
        /** Keys open after this run: the carried-over ones followed by the new ones. */
        public List<EventKey> nowOpenEvents = new ArrayList<>();
    }

    /**
     * Parses the text-format {@link ListEventKeys} a previous run stored; null or empty text gives
     * an empty list.
     */
    public ListEventKeys parseOldState(String textFormat) {
        ListEventKeys.Builder builder = ListEventKeys.newBuilder();
        if (textFormat == null || textFormat.isEmpty()) {
            return builder.build();
        }
        try {
            TextFormat.merge(textFormat, builder);
        } catch (TextFormat.ParseException e) {
            logger.error("Unable to parse old event state {}", textFormat, e);
            throw Throwables.propagate(e);
        }
        return builder.build();
    }

    /**
     * Compares the events of this run with the keys left open by the previous run. An event whose
     * key was not open is new; an open key that an event still has is carried over, keeping the
     * model key and open time it had when it opened; an open key that no event has is closed. Of
     * several events with one key, the first counts.
     */
    public EventPostProcessContainer processEvents(int customerId, Iterable<IEvent> events,
                                                   List<EventKey> oldOpen) {
        Map<String, EventKey> oldByKey = new LinkedHashMap<>();
        for (EventKey old : oldOpen) {
            oldByKey.put(old.getKey(), old);
        }

        Map<String, IEvent> currentByKey = new LinkedHashMap<>();
        for (IEvent event : events) {
            String key = makeEventKey(event);
            if (currentByKey.containsKey(key)) {
                logger.info("Customer {}: event {} has the same key {} as an earlier event of this run",
                        customerId, event.getObjectGuid(), key);
                continue;
            }
            currentByKey.put(key, event);
        }

        EventPostProcessContainer container = new EventPostProcessContainer();
        List<EventKey> opened = new ArrayList<>();
        for (Map.Entry<String, IEvent> current : currentByKey.entrySet()) {
            String key = current.getKey();
            IEvent event = current.getValue();
            EventKey old = oldByKey.remove(key);
            if (old == null) {
                container.newEvents.add(new AbstractMap.SimpleImmutableEntry<>(key, event));
                opened.add(toEventKey(key, event));
                continue;
            }
            String dataHash = dataHash(event);
            if (!dataHash.equals(old.getDataHash())) {
                container.dataMutableEvents.add(new AbstractMap.SimpleImmutableEntry<>(key, event));
            }
            EventKey carried = old.toBuilder()
                    .setLatestTimestamp(event.getTimestampInMs())
                    .setDataHash(dataHash)
                    .build();
            container.carriedOverEvents.add(carried);
        }
        container.closedEvents.addAll(oldByKey.values());
        container.nowOpenEvents.addAll(container.carriedOverEvents);
        container.nowOpenEvents.addAll(opened);
        logger.debug("Customer {}: {} new, {} carried over, {} closed events", customerId,
                container.newEvents.size(), container.carriedOverEvents.size(), container.closedEvents.size());
        return container;
    }

    /**
     * The key of the problem an event reports: its entity type and the sorted model keys of its
     * anchor entities, or of its related entities when it has no anchors. For example
     * "com.pelvanix.model.event.DuplicateL3SwitchEvent|1:69:1,1:69:3".
     */
    static String makeEventKey(IEvent event) {
        Collection<Reference> entities = null;
        if (event instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) event;
            entities = NullOrEmpty.isFalse(baseEvent.getAnchorEntities())
                    ? baseEvent.getAnchorEntities() : baseEvent.getRelatedEntities();
        }
        return event.getEntityType() + "|" + String.join(",", sortedKeys(entities));
    }

    /**
     * The key kept for a newly opened event: its identity, the model key and type of the event
     * that opened it, when it opened and its anchor entities.
     */
    private static EventKey toEventKey(String key, IEvent event) {
        EventKey.Builder builder = EventKey.newBuilder()
                .setKey(key)
                .setTimestamp(event.getTimestampInMs())
                .setLatestTimestamp(event.getTimestampInMs())
                .setDataHash(dataHash(event));
        ModelKey modelKey = event.getModelKey();
        if (modelKey != null) {
            builder.setModelKey(modelKey.getKey());
            ObjectType eventType = ObjectType.valueOf(modelKey.getObjectType());
            if (eventType != null) {
                builder.setEventType(eventType);
            }
        }
        if (event instanceof BaseEvent) {
            builder.addAllAnchorEntities(sortedKeys(((BaseEvent) event).getAnchorEntities()));
        }
        return builder.build();
    }

    /**
     * Hash of the event's related entities, which may change while the problem stays open.
     */
    private static String dataHash(IEvent event) {
        Collection<Reference> related = event instanceof BaseEvent ? ((BaseEvent) event).getRelatedEntities() : null;
        return Hashing.sha256().hashString(String.join(",", sortedKeys(related)), StandardCharsets.UTF_8).toString();
    }

    private static TreeSet<String> sortedKeys(Collection<Reference> references) {
        TreeSet<String> keys = new TreeSet<>();
        if (references != null) {
            for (Reference reference : references) {
                ModelKey mk = reference.getModelKey();
                keys.add(mk.getKey());
            }
        }
        return keys;
    }
}
