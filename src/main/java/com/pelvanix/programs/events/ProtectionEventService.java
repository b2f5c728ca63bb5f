package com.pelvanix.programs.events;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ProtectionEvent;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and closes the protection events of one customer: one event per protection limit type and
 * entity, stored in the config store while open. Events opened under a bookmark are kept there
 * with the time they were last seen, so that those not seen again close after a while.
 */
public class ProtectionEventService {

    private static final Logger logger = LoggerFactory.getLogger(ProtectionEventService.class);

    public static final String NAMESPACE = "ProtectionEvent";

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private final ConfigStore configStore;
    private final int customerId;
    private final EventManager eventManager;

    public ProtectionEventService(ConfigStore configStore, int customerId) {
        this.configStore = configStore;
        this.customerId = customerId;
        this.eventManager = new EventManager(configStore);
    }

    /** @return the guid of the event of the limit type on the entity */
    public static String getEventGuid(ProtectionLimitType type, ModelKey entityMk) {
        return NAMESPACE + ":" + type.name() + ":" + entityMk.getKey();
    }

    /**
     * Opens the event under the bookmark unless it is open there; an open one is marked as seen at
     * the time.
     *
     * @return true when the event was opened
     */
    public boolean openEvent(ProtectionLimitType type, ModelKey entityMk, ModelKey managerMk, String limit,
                             String observed, String details, long ts, String bookmarkKey) {
        return unchecked(() -> openUnderBookmark(createEvent(type, entityMk, managerMk, new LinkedHashSet<>(), limit,
                observed, details, ts), ts, bookmarkKey));
    }

    /** As above, with the limit and the observed value as numbers and related entities. */
    public boolean openEvent(ProtectionLimitType type, ModelKey entityMk, ModelKey managerMk,
                             Set<ModelKey> relatedMks, long limit, long observed, long ts, String bookmarkKey) {
        return unchecked(() -> openUnderBookmark(createEvent(type, entityMk, managerMk, relatedMks,
                String.valueOf(limit), String.valueOf(observed), null, ts), ts, bookmarkKey));
    }

    /**
     * Opens the event, under no bookmark, unless it is open.
     *
     * @return true when the event was opened
     */
    public boolean openEvent(ProtectionLimitType type, ModelKey entityMk, ModelKey managerMk,
                             Set<ModelKey> relatedMks, long limit, long observed, long ts) {
        return unchecked(() -> eventManager.openEvent(customerId, createEvent(type, entityMk, managerMk, relatedMks,
                String.valueOf(limit), String.valueOf(observed), null, ts)));
    }

    /**
     * Closes the open event of the limit type on the entity at the time.
     *
     * @return true when it was open
     */
    public boolean closeEvent(ProtectionLimitType type, ModelKey entityMk, long ts) {
        return unchecked(() -> close(type, entityMk, ts));
    }

    private boolean close(ProtectionLimitType type, ModelKey entityMk, long ts) throws Exception {
        Long objectId = configStore.getObjectId(customerId, getEventGuid(type, entityMk)).get();
        if (objectId == null) {
            return false;
        }
        ModelKey eventMk = new ModelKey(customerId, ObjectType.ProtectionEvent.getNumber(), objectId);
        IEntity stored = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, eventMk, IEntity.class, ts).get();
        if (stored == null) {
            return false;
        }
        List<ModelKey> eventMks = new ArrayList<>();
        eventMks.add(eventMk);
        eventManager.closeEvents(eventMks, ts);
        return true;
    }

    /** Closes the events under the bookmark that were last seen before the time. */
    public Collection<EventKeyV2> closeEventsBeforeTs(String bookmarkKey, long ts) {
        return unchecked(() -> eventManager.closeEvents(customerId, NAMESPACE, bookmarkKey, ts, (openEvents, currentTime) -> {
            List<EventKeyV2> old = new ArrayList<>();
            for (EventKeyV2 open : openEvents) {
                if (open.getLatestTimestamp() < currentTime) {
                    old.add(open);
                }
            }
            return old;
        }, true));
    }

    private static <T> T unchecked(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean openUnderBookmark(ProtectionEvent event, long ts, String bookmarkKey) throws Exception {
        Set<EventManager.EventKeyHashable> bookmarks = eventManager.getBookmarks(NAMESPACE, bookmarkKey, customerId);
        Set<EventManager.EventKeyHashable> updated = new LinkedHashSet<>();
        boolean open = false;
        for (EventManager.EventKeyHashable bookmark : bookmarks) {
            EventKeyV2 eventKey = bookmark.get();
            if (eventKey.getKey().equals(event.getObjectGuid())) {
                if (ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, event.getModelKey(), IEntity.class, ts).get() == null) {
                    continue;
                }
                open = true;
                eventKey = eventKey.toBuilder().setLatestTimestamp(Math.max(ts, eventKey.getLatestTimestamp())).build();
            }
            updated.add(new EventManager.EventKeyHashable(eventKey));
        }
        if (open) {
            eventManager.writeBookmarks(NAMESPACE, customerId, bookmarkKey, updated);
            return false;
        }
        ConfigStoreUtils.store(customerId, configStore, event, CANONICAL, ts, false, null);
        EventKeyV2.Builder eventKey = EventKeyV2.newBuilder().setKey(event.getObjectGuid())
                .setEventModelKey(event.getModelKey().getKey()).setEventType(ObjectType.ProtectionEvent)
                .setTimestamp(ts).setLatestTimestamp(ts);
        for (Reference anchor : event.getAnchorEntities()) {
            eventKey.addAnchorEntities(anchor.getModelKey().getKey());
        }
        updated.add(new EventManager.EventKeyHashable(eventKey.build()));
        eventManager.writeBookmarks(NAMESPACE, customerId, bookmarkKey, updated);
        logger.info("Opened protection event {} under bookmark {}", event.getObjectGuid(), bookmarkKey);
        return true;
    }

    private ProtectionEvent createEvent(ProtectionLimitType type, ModelKey entityMk, ModelKey managerMk,
                                        Set<ModelKey> relatedMks, String limit, String observed, String details,
                                        long ts) throws Exception {
        ProtectionEvent event = new ProtectionEvent();
        String guid = getEventGuid(type, entityMk);
        event.setObjectGuid(guid);
        event.setModelKey(new ModelKey(customerId, ObjectType.ProtectionEvent.getNumber(),
                configStore.getOrCreateObjectId(customerId, guid).get()));
        event.setProtectionLimitType(type);
        event.setLimit(limit);
        event.setObserved(observed);
        event.setDetails(details);
        event.setTimestampInMs(ts);
        event.setManager(new Reference(managerMk));
        event.addAnchorEntity(new Reference(entityMk));
        event.addRelatedEntity(new Reference(entityMk));
        if (relatedMks != null) {
            for (ModelKey related : relatedMks) {
                event.addRelatedEntity(new Reference(related));
            }
        }
        return event;
    }
}
