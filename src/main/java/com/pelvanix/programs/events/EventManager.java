package com.pelvanix.programs.events;

import com.google.common.base.Throwables;
import com.google.common.hash.Hashing;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.EventBookmark;
import com.pelvanix.programs.EventKey;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.ListEventKeys;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    // ---- Events that programs open and close themselves, kept under bookmarks ----
    //
    // A bookmark is one key-value row per customer, namespace and bookmark key. It holds the
    // events open under that key as a text-format EventBookmark. An opened event is stored in the
    // config store as a canonical object from its timestamp on; closing it deletes it at the close
    // time, so the store holds each event for the time it was open.

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Chooses which of the events open under a bookmark close at the given time.
     */
    public interface CloseStrategy {
        Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime);
    }

    /**
     * Chooses the open event under a bookmark that a closure event (an anti-event) closes, or null
     * when it closes none.
     */
    public interface AntiEventCloseStrategy {
        EventKeyV2 close(Collection<EventKeyV2> openEvents, BaseEvent closureEvent);
    }

    /**
     * An open event of a bookmark, to be kept in sets: two are equal when they hold the same event
     * key.
     */
    public static final class EventKeyHashable {
        private final EventKeyV2 eventKey;

        public EventKeyHashable(EventKeyV2 eventKey) {
            this.eventKey = eventKey;
        }

        public EventKeyV2 get() {
            return eventKey;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EventKeyHashable && eventKey.equals(((EventKeyHashable) o).eventKey);
        }

        @Override
        public int hashCode() {
            return eventKey.hashCode();
        }

        @Override
        public String toString() {
            return TextFormat.shortDebugString(eventKey);
        }
    }

    /**
     * The key-value row that holds the bookmark of a namespace and bookmark key, for example
     * "7:EventManager:NSX_EVENTS_host-1".
     */
    public static String makeKVStoreRowKey(ConfigStore configStore, int customerId, String namespace,
                                           String bookmarkKey) {
        return String.format("%d:%s:%s_%s", customerId, EventManager.class.getSimpleName(), namespace, bookmarkKey);
    }

    /**
     * Opens the event under the bookmark unless an event with the same key (type and anchor
     * entities) is open there already. The event gets its model key, and with dbEvent it is
     * stored in the config store at its timestamp.
     *
     * @return true when the event was opened, false when it was open already
     */
    public boolean openEvent(int customerId, String namespace, String bookmarkKey, BaseEvent event,
                             boolean dbEvent) throws Exception {
        String key = makeEventKey(event);
        EventBookmark.Builder bookmark = readBookmark(customerId, namespace, bookmarkKey);
        for (EventKeyV2 open : bookmark.getEventList()) {
            if (key.equals(open.getKey())) {
                logger.debug("Event {} already open under bookmark {} {}", key, namespace, bookmarkKey);
                return false;
            }
        }
        ensureModelKey(customerId, event);
        if (dbEvent) {
            ConfigStoreUtils.store(customerId, configStore, event, CANONICAL, event.getTimestampInMs(), false, null);
        }
        EventKeyV2.Builder eventKey = EventKeyV2.newBuilder()
                .setKey(key)
                .setEventModelKey(event.getModelKey().getKey())
                .setTimestamp(event.getTimestampInMs())
                .setLatestTimestamp(event.getTimestampInMs())
                .addAllAnchorEntities(sortedKeys(event.getAnchorEntities()));
        ObjectType eventType = objectTypeOf(event);
        if (eventType != null) {
            eventKey.setEventType(eventType);
        }
        bookmark.addEvent(eventKey);
        writeBookmark(customerId, namespace, bookmarkKey, bookmark.build());
        logger.info("Opened event {} under bookmark {} {}", event.getModelKey(), namespace, bookmarkKey);
        return true;
    }

    /**
     * As {@link #openEvent(int, String, String, BaseEvent, boolean)}; the priority of the message
     * that raised the event is only logged.
     */
    public boolean openEvent(int customerId, String namespace, String bookmarkKey, BaseEvent event,
                             boolean dbEvent, SelfDescribingMessageDO.Priority priority) throws Exception {
        logger.debug("Opening event of type {} at priority {}", event.getEntityType(), priority);
        return openEvent(customerId, namespace, bookmarkKey, event, dbEvent);
    }

    /**
     * Opens an event that no bookmark tracks: it is stored in the config store at its timestamp
     * unless an event with its guid is stored and open already.
     *
     * @return true when the event was stored, false when it was open already
     */
    public boolean openEvent(int customerId, BaseEvent event) throws Exception {
        ensureModelKey(customerId, event);
        IEntity stored = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, event.getModelKey(),
                IEntity.class, event.getTimestampInMs()).get();
        if (stored != null) {
            logger.debug("Event {} is open already", event.getModelKey());
            return false;
        }
        ConfigStoreUtils.store(customerId, configStore, event, CANONICAL, event.getTimestampInMs(), false, null);
        return true;
    }

    /**
     * As {@link #openEvent(int, BaseEvent)}; the priority of the message that raised the event is
     * only logged.
     */
    public boolean openEvent(int customerId, BaseEvent event, SelfDescribingMessageDO.Priority priority)
            throws Exception {
        logger.debug("Opening event of type {} at priority {}", event.getEntityType(), priority);
        return openEvent(customerId, event);
    }

    /**
     * Closes the events under the bookmark that the strategy picks at the time: they leave the
     * bookmark, and with dbEvent the stored events are deleted at the time.
     *
     * @return the closed events
     */
    public Collection<EventKeyV2> closeEvents(int customerId, String namespace, String bookmarkKey, long currentTime,
                                              CloseStrategy closeStrategy, boolean dbEvent) throws Exception {
        EventBookmark.Builder bookmark = readBookmark(customerId, namespace, bookmarkKey);
        if (bookmark.getEventCount() == 0) {
            return new ArrayList<>();
        }
        Collection<EventKeyV2> toClose = closeStrategy.close(new ArrayList<>(bookmark.getEventList()), currentTime);
        return close(customerId, namespace, bookmarkKey, bookmark, toClose, currentTime, dbEvent);
    }

    /**
     * As {@link #closeEvents(int, String, String, long, CloseStrategy, boolean)}, but the strategy
     * picks the events as of currentTime (for example the time of the newest event seen) while the
     * stored events are deleted at closeTime (the time of the message being processed).
     *
     * @return the closed events
     */
    public Collection<EventKeyV2> closeEvents(int customerId, String namespace, String bookmarkKey, long currentTime,
                                              CloseStrategy closeStrategy, boolean dbEvent, long closeTime)
            throws Exception {
        EventBookmark.Builder bookmark = readBookmark(customerId, namespace, bookmarkKey);
        if (bookmark.getEventCount() == 0) {
            return new ArrayList<>();
        }
        Collection<EventKeyV2> toClose = closeStrategy.close(new ArrayList<>(bookmark.getEventList()), currentTime);
        return close(customerId, namespace, bookmarkKey, bookmark, toClose, closeTime, dbEvent);
    }

    /**
     * Closes the event under the bookmark that the strategy matches with the closure event, at the
     * time.
     *
     * @return the closed event, or nothing when the strategy matched none
     */
    public Collection<EventKeyV2> closeEvents(int customerId, String namespace, String bookmarkKey, long currentTime,
                                              BaseEvent closureEvent, AntiEventCloseStrategy closeStrategy,
                                              boolean dbEvent) throws Exception {
        EventBookmark.Builder bookmark = readBookmark(customerId, namespace, bookmarkKey);
        if (bookmark.getEventCount() == 0) {
            return new ArrayList<>();
        }
        EventKeyV2 toClose = closeStrategy.close(new ArrayList<>(bookmark.getEventList()), closureEvent);
        if (toClose == null) {
            return new ArrayList<>();
        }
        return close(customerId, namespace, bookmarkKey, bookmark, Collections.singletonList(toClose), currentTime,
                dbEvent);
    }

    /**
     * Closes events that no bookmark tracks: each stored event is deleted at the time.
     */
    public void closeEvents(Collection<ModelKey> eventModelKeys, long currentTime) {
        for (ModelKey eventModelKey : eventModelKeys) {
            ConfigStoreUtils.delete(eventModelKey.getCustomerId(), configStore, eventModelKey, CANONICAL, currentTime,
                    false, null);
            logger.info("Closed event {}", eventModelKey);
        }
    }

    /**
     * Closes an event that no bookmark tracks at the time of the key: the stored event is deleted
     * then.
     */
    public void closeEvent(ModelKey.WithTime eventKey) {
        ConfigStoreUtils.delete(eventKey.getModelKey().getCustomerId(), configStore, eventKey.getModelKey(), CANONICAL,
                eventKey.getTimestamp(), false, null);
        logger.info("Closed event {} at {}", eventKey.getModelKey(), eventKey.getTimestamp());
    }

    /** @return the properties of the event types, and the customers' states of them, of this manager's store */
    public ProblemEventPropertiesData getEventPropertiesData() {
        return ProblemEventPropertiesData.getInstance(configStore);
    }

    /**
     * Closes the event with the given model keys under the bookmark at the time, deleting the
     * stored events.
     */
    public void closeEventsAndBookMark(int customerId, String namespace, String bookmarkKey, IEvent event,
                                       List<ModelKey> eventModelKeys, long currentTime) throws Exception {
        Set<String> keys = new HashSet<>();
        for (ModelKey modelKey : eventModelKeys) {
            keys.add(modelKey.getKey());
        }
        EventBookmark.Builder bookmark = readBookmark(customerId, namespace, bookmarkKey);
        List<EventKeyV2> toClose = new ArrayList<>();
        for (EventKeyV2 open : bookmark.getEventList()) {
            if (keys.contains(open.getEventModelKey())) {
                toClose.add(open);
            }
        }
        logger.info("Closing event {} under bookmark {} {}", event.getModelKey(), namespace, bookmarkKey);
        close(customerId, namespace, bookmarkKey, bookmark, toClose, currentTime, false);
        closeEvents(eventModelKeys, currentTime);
    }

    /**
     * @return the stored events open under the bookmark
     */
    public Set<IEvent> getEventWithBookmarkKey(int customerId, String namespace, String bookmarkKey) throws Exception {
        Set<IEvent> events = new LinkedHashSet<>();
        for (EventKeyV2 open : readBookmark(customerId, namespace, bookmarkKey).getEventList()) {
            IEntity stored = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                    ModelKey.create(open.getEventModelKey()), IEntity.class, Long.MAX_VALUE).get();
            if (stored instanceof IEvent) {
                events.add((IEvent) stored);
            }
        }
        return events;
    }

    /**
     * Stores a new version of an open event at the time.
     */
    public void updateEvent(BaseEvent event, long timestamp) {
        ConfigStoreUtils.store(event.getModelKey().getCustomerId(), configStore, event, CANONICAL, timestamp, false,
                null);
    }

    /**
     * @return whether a bookmark row exists for the bookmark key in the namespace
     */
    public boolean bookmarkRowExists(int customerId, String bookmarkKey, String namespace) throws Exception {
        String state = configStore.getKeyValStore()
                .get(customerId, makeKVStoreRowKey(configStore, customerId, namespace, bookmarkKey)).get();
        return state != null && !state.trim().isEmpty();
    }

    /**
     * @return the events open under the bookmark
     */
    public Set<EventKeyHashable> getBookmarks(String namespace, String bookmarkKey, int customerId) throws Exception {
        Set<EventKeyHashable> bookmarks = new LinkedHashSet<>();
        for (EventKeyV2 open : readBookmark(customerId, namespace, bookmarkKey).getEventList()) {
            bookmarks.add(new EventKeyHashable(open));
        }
        return bookmarks;
    }

    /**
     * Replaces the events open under the bookmark; an empty set deletes the row.
     */
    public void writeBookmarks(String namespace, int customerId, String bookmarkKey, Set<EventKeyHashable> bookmarks)
            throws Exception {
        EventBookmark.Builder bookmark = EventBookmark.newBuilder();
        for (EventKeyHashable open : bookmarks) {
            bookmark.addEvent(open.get());
        }
        writeBookmark(customerId, namespace, bookmarkKey, bookmark.build());
    }

    private Collection<EventKeyV2> close(int customerId, String namespace, String bookmarkKey,
                                         EventBookmark.Builder bookmark, Collection<EventKeyV2> toClose,
                                         long currentTime, boolean dbEvent) throws Exception {
        List<EventKeyV2> closed = new ArrayList<>();
        List<EventKeyV2> stillOpen = new ArrayList<>();
        for (EventKeyV2 open : bookmark.getEventList()) {
            if (toClose.contains(open)) {
                closed.add(open);
            } else {
                stillOpen.add(open);
            }
        }
        if (closed.isEmpty()) {
            return closed;
        }
        if (dbEvent) {
            for (EventKeyV2 event : closed) {
                ModelKey eventModelKey = ModelKey.create(event.getEventModelKey());
                ConfigStoreUtils.delete(customerId, configStore, eventModelKey, CANONICAL, currentTime, false, null);
            }
        }
        writeBookmark(customerId, namespace, bookmarkKey,
                EventBookmark.newBuilder().addAllEvent(stillOpen).build());
        logger.info("Closed {} events under bookmark {} {}", closed.size(), namespace, bookmarkKey);
        return closed;
    }

    private EventBookmark.Builder readBookmark(int customerId, String namespace, String bookmarkKey)
            throws Exception {
        String state = configStore.getKeyValStore()
                .get(customerId, makeKVStoreRowKey(configStore, customerId, namespace, bookmarkKey)).get();
        EventBookmark.Builder bookmark = EventBookmark.newBuilder();
        if (state != null && !state.trim().isEmpty()) {
            TextFormat.merge(state, bookmark);
        }
        return bookmark;
    }

    private void writeBookmark(int customerId, String namespace, String bookmarkKey, EventBookmark bookmark)
            throws Exception {
        String key = makeKVStoreRowKey(configStore, customerId, namespace, bookmarkKey);
        if (bookmark.getEventCount() == 0) {
            configStore.getKeyValStore().delete(customerId, key).get();
        } else {
            configStore.getKeyValStore().set(customerId, key, TextFormat.printToString(bookmark), Long.MAX_VALUE).get();
        }
    }

    private void ensureModelKey(int customerId, BaseEvent event) throws Exception {
        if (event.getModelKey() == null) {
            long objectId = configStore.getOrCreateObjectId(customerId, event.getObjectGuid()).get();
            event.setModelKey(new ModelKey(customerId, ModelObjectMapper.mapObjectType(event.getEntityType()),
                    objectId));
        }
    }

    private static ObjectType objectTypeOf(IEvent event) {
        for (ObjectType type : ObjectType.values()) {
            if (type.name().equals(event.getEntityType())) {
                return type;
            }
        }
        ModelKey modelKey = event.getModelKey();
        return modelKey == null ? null : ObjectType.valueOf(modelKey.getObjectType());
    }
}
