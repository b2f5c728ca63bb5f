/*
 * Runs on a schedule over every customer, loads each customer's canonical network snapshot as of
 * the current time, and compares the snapshot's build timestamp with a six-hour threshold. A
 * snapshot at least that old opens a snapshot-not-building event anchored to the snapshot's model
 * key, and a newer one closes any such event that is still open. Opening and closing share one
 * key: a guid derived from the customer id and the snapshot key, used as the object guid when
 * opening and as the bookmark key when looking up and closing. The event manager is created only
 * in doStart, so start must succeed before scheduledExecute runs.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.niinfra.NIInfraEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program identify customers for whom snapshots are not built in
 * SNAPSHOT_BUILD_THRESHOLD amount of time. When it finds any it opens
 * SnapshotNotBuildingEvent for that customer.
 */
public class SnapshotBuildTrackTimedProgram extends BaseSDMProcessor {
    public static String MSG = "Unable to load latest network map.";
    private static final Logger logger = LoggerFactory.getLogger(SnapshotBuildTrackTimedProgram.class.getName());
    /**
     * Six hours is 21,600,000 ms; because the check below uses >=, a snapshot exactly this old
     * already counts as stale.
     */
    public static final long SNAPSHOT_BUILD_THRESHOLD = TimeUnit.HOURS.toMillis(6);
    /**
     * Namespace passed to every open, lookup and close call, so all three find the same events.
     */
    public static final String SNAPSHOT_NOT_BUILDING_NAMESPACE = SnapshotBuildTrackTimedProgram.class.getSimpleName();
    /**
     * Null until doStart succeeds; every event call in this class goes through it.
     */
    private EventManager eventManager;

    @Override
    public boolean doStart() {
        // If the base start fails, the event manager is never built and start reports failure.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        this.eventManager = new EventManager(configStore);
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        logger.info("SnapshotBuildTrackTimedProgram invoked..");
        long now = Clock.instance().getCurrentTimeMillis();
        // The customer list is read outside the per-customer try, so a failure here leaves the run
        // instead of being logged.
        Iterable<Integer> cids = configStore.getCustomerStore().listCustomers().get();
        for (Integer cid: cids) {
            // Each customer has its own try, so one customer's failure is logged and the loop goes
            // on to the next.
            try {
                ModelKey snapshotMK = VfSnapshotUtils.getSnapshotMk(cid, configStore);
                // This same guid is the object guid on open and the bookmark key on close, which
                // is how a later close finds the event an earlier run opened.
                String guid = getGuid(cid, snapshotMK.getKey());
                NetworkSnapshot prevSnapshot = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, snapshotMK,
                        NetworkSnapshot.class, now).get();
                // With no snapshot, nothing is opened or closed for this customer.
                if (prevSnapshot != null) {
                    // Age in ms. Example: a snapshot built 27,000,000 ms before now gives
                    // 27,000,000 >= 21,600,000, so the event opens with "7hrs", since toHours
                    // truncates 7.5 hours to 7.
                    long lastUpdated = now - prevSnapshot.getSnapshotTs();
                    logger.info("Latest snapshot was built before {} millisecs and current time is {} millisecs",
                            prevSnapshot.getSnapshotTs(), now);
                    if (lastUpdated >= SNAPSHOT_BUILD_THRESHOLD) {
                        String snapshotMsg = String.format("Unable to load latest network map. Last updated %shrs ago.",
                                Long.toString(TimeUnit.MILLISECONDS.toHours(lastUpdated)));
                        openSnapshotNotBuildingEvent(snapshotMsg, now, snapshotMK, cid, guid);
                    } else {
                        logger.info("The latest snapshot status is {} and was built at timestamp {}. Current time is {}",
                                prevSnapshot.getStage().name(), prevSnapshot.getSnapshotTs(), now);
                        // The close uses a fresh clock read, not the run's start time.
                        closeSnapshotNotBuildingEvent(cid, guid, Clock.instance().getCurrentTimeMillis());
                    }
                }
            } catch (Exception e) {
                logger.error("Could not process snapshot build details.", e);
            }
        }
        // No SDMs are ever emitted; the only effects are opened and closed events.
        return Optional.absent();
    }

    /**
     * Just reuse ArkinGroupGuid infra to generate a guid.
     */
    public String getGuid(int customerId, String snapshotMk) {
        return ArkinGroupUtils.getArkinGroupGuid(customerId, ObjectType.SnapshotNotBuildingEvent, snapshotMk);
    }

    private void openSnapshotNotBuildingEvent(String msg, long time, ModelKey snapshotMK, int customerId,
                                              String objectGuid) {
        logger.info("Opening SnapshotNotBuildingEvent {}, type {} msg {}.", msg, ObjectType.SnapshotNotBuildingEvent, msg);
        NIInfraEvent event = new NIInfraEvent(ObjectType.SnapshotNotBuildingEvent);
        event.setObjectGuid(objectGuid);
        event.setTimestampInMs(time);
        event.setMessage(I18nUtil.getMessage(I18nComponent.EVENT_INFOS, msg));
        // The snapshot model key becomes the event's anchor, and the source id is the runtime
        // class name.
        event.addAnchorEntity(new Reference(snapshotMK));
        event.setSourceId(this.getClass().getName());

        try {
            // A false result means an event is already open under this guid and is not treated as
            // an error; exceptions are logged and swallowed, so a failed open is tried again on
            // the next run while the snapshot stays stale.
            boolean opened = this.eventManager.openEvent(customerId, SNAPSHOT_NOT_BUILDING_NAMESPACE, objectGuid, event, true);
            if (opened) {
                logger.info("Opened SnapshotNotBuildingEvent {}.", objectGuid);
            } else {
                logger.info("SnapshotBuildTrackProgram: Event is already open.");
            }
        } catch (Exception ex) {
            logger.error("Could not open SnapshotNotBuildingEvent.", ex);
        }
    }

    /**
     * Does nothing when no event exists under the key; exceptions from the lookup, such as finding
     * more than one event, reach the per-customer catch in scheduledExecute.
     */
    private void closeSnapshotNotBuildingEvent(int customerId, String bookmarkKey, long detectionTs) throws Exception {
        NIInfraEvent openedEvent = getSnapshotNotBuildingEvent(customerId, bookmarkKey);
        if (openedEvent != null) {
            // The found event's own model key is the only key passed for closing, and detectionTs
            // is the time recorded with the close.
            this.eventManager.closeEventsAndBookMark(customerId, SNAPSHOT_NOT_BUILDING_NAMESPACE, bookmarkKey,
                    openedEvent, Lists.newArrayList(openedEvent.getModelKey()), detectionTs);
        }
    }

    /**
     * Returns null when no event is stored under the key, and the event itself when there is
     * exactly one NIInfraEvent; more than one event, or a single null or non-NIInfraEvent entry,
     * throws IllegalStateException.
     */
    public final NIInfraEvent getSnapshotNotBuildingEvent(int cid, String bookmarkKey) throws Exception {
        NIInfraEvent result = null;
        Set<IEvent> events = this.eventManager.getEventWithBookmarkKey(cid, SNAPSHOT_NOT_BUILDING_NAMESPACE, bookmarkKey);
        if (NullOrEmpty.isTrue(events)) {
            logger.info("No event found for key={} for customer = {}", bookmarkKey, cid);
            return result;
        }
        if (events.size() != 1) {
            throw new IllegalStateException(String.format("Only one event should exist for bookmark key=%s and customer=%s", bookmarkKey, cid));
        }
        IEvent event = events.iterator().next();
        if (event != null && event instanceof NIInfraEvent) {
            return (NIInfraEvent) event;
        } else {
            throw new IllegalStateException(String.format("Event found for bookmark key = %s and customer = %s, is not type of SnapshotNotBuildingEvent", bookmarkKey, cid));
        }
    }
}
