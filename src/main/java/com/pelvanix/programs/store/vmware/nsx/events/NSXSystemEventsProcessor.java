/*
 * Turns batches of NSX manager system events, each batch holding one event code, into platform
 * events that are opened and closed through EventManager. Each batch is sorted by time and
 * deduplicated against a bookmark kept in the key-value store per customer, manager and code.
 * Surviving events go through the mapper registered for their type and are then opened. doStart
 * must run first, because it reads the stale and grace periods, fills the mapper registry and
 * builds the two close strategies. Batches whose code is a closure code close matching open events
 * by anchor entities instead of opening new ones, and processing then closes open events that have
 * gone stale.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.events.EventInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.NSXSystemEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.protobufs.EventTypeState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXSystemEventType;
import com.pelvanix.model.vmware.nsx.v4_0.NSXSystemEventsDataEntity;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.NsxSystemEventBookmark;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.store.vmware.exceptions.SkipEventException;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.programs.utils.SystemEventSeverityUtil;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.configuration2.Configuration;

public class NSXSystemEventsProcessor extends BaseSDMProcessor {


    /**
     * Namespace passed to every openEvent and closeEvents call made by this processor.
     */
    private static final String NSX_EVENT_NAMESPACE = NSXSystemEventsProcessor.class.getSimpleName();
    private static final int DEFAULT_STALE_PERIOD_IN_SECS = 2 * 3600; //2 hrs
    private static final int DEFAULT_NO_NSX_EVENT_GRACE_SECONDS = 2 * 3600;
    /**
     * Embedded in the per-code bookmark key, e.g. "nsx1:NSX_EVENT_12", before makeKey scopes it to
     * the customer and this class.
     */
    static final String NSX_EVENT_KEY = "NSX_EVENT";
    private EventManager eventManager;
    private SystemEventMappers mappers = new SystemEventMappers();
    /**
     * Seconds without an update after which an open event counts as stale; set in doStart.
     */
    private int stalePeriodInSecs;
    /**
     * Holds milliseconds once doStart has run; used to move the bookmark timestamp forward when a
     * batch arrives empty.
     */
    private long nsxEventGracePeriod = DEFAULT_STALE_PERIOD_IN_SECS;
    private EventManager.CloseStrategy closeStrategy;
    private EventManager.AntiEventCloseStrategy antiEventcloseStrategy;


    @Override
    public boolean doStart() {
        // The base start must succeed before class configuration is read; its false result is
        // passed straight through.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        try {
            Configuration conf = sdmProcessorClassConfig.getClassProperties();
            this.stalePeriodInSecs = conf.getInt("STALE_PERIOD_IN_SECS", DEFAULT_STALE_PERIOD_IN_SECS);
            // Configured in seconds but stored in milliseconds because it is subtracted from SDM
            // timestamps; the default 7200 becomes 7,200,000.
            this.nsxEventGracePeriod = conf.getInt("NO_NSX_EVENT_GRACE_SECONDS",
                                                   DEFAULT_NO_NSX_EVENT_GRACE_SECONDS) * 1000;
            logger.info("Stale Period {} Grace period {}", stalePeriodInSecs, nsxEventGracePeriod);
            // Captured by the periodic close strategy below; the default 7200 seconds gives
            // 7,200,000 ms.
            final long expireTimeInMS = (stalePeriodInSecs * 1000);
            this.eventManager = new EventManager(configStore);
            // The registry must be filled before execute runs, since every event is mapped by
            // looking up its object type here.
            registerEventMappers(this.mappers);

            // For one closure event, picks the first open event that is older than the closure and
            // has the same anchor entity keys; null means the closure ends nothing.
            antiEventcloseStrategy = new EventManager.AntiEventCloseStrategy() {
                @Override
                public EventKeyV2 close(Collection<EventKeyV2> openEvents, BaseEvent closureEvent) {
                    List<String> closingEntityAnchor = new ArrayList<>();
                    for (Reference anchorEntity : closureEvent.getAnchorEntities()) {
                            closingEntityAnchor.add(anchorEntity.getModelKey().toString());
                    }
                    for (EventKeyV2 open : openEvents) {
                        logger.info("Open event TS: {}, Closure event TS: {}", open.getLatestTimestamp(),
                                    closureEvent.getTimestampInMs());
                        // Only events last updated strictly before the closure can be closed by
                        // it, so an equal timestamp does not match.
                        if (open.getLatestTimestamp() < closureEvent.getTimestampInMs()) {
                            ArrayList<String> openAnchorEntities = new ArrayList<>(open.getAnchorEntitiesList());
                            ArrayList<String> tempCloseAnchorEntities = new ArrayList<>(closingEntityAnchor);
                            logger.info("Open event anchor: {}, Closure event anchor: {}", openAnchorEntities,
                                        tempCloseAnchorEntities);
                            // Anchors match when the intersection has the size of both lists: open
                            // [A,B] with closure [A,B] gives [A,B] (2,2,2) and closes, while
                            // closure [A] against open [A,B] gives [A] (1,1,2) and does not.
                            tempCloseAnchorEntities.retainAll(openAnchorEntities);
                            if (tempCloseAnchorEntities.size() == closingEntityAnchor.size() && tempCloseAnchorEntities.size() == openAnchorEntities
                                .size()) {
                                logger.info("Closing event {}", open.toString());
                                return open;
                            }
                        }
                    }
                    return null;
                }
            };

            // Returns every open event whose latest timestamp is more than the stale period before
            // currentTime; with the 2 h default, an event last seen at T closes once currentTime
            // passes T + 7,200,000 ms.
            closeStrategy = new EventManager.CloseStrategy() {
                @Override
                public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
                    List<EventKeyV2> toClose = new ArrayList<>();
                    for (EventKeyV2 open : openEvents) {
                        if (currentTime - open.getLatestTimestamp() > expireTimeInMS) {
                            toClose.add(open);
                        }
                    }
                    logger.info("Closing # events {} current {} stale period {}", toClose.size(), currentTime,
                                stalePeriodInSecs);
                    return toClose;
                }
            };
            return true;
        } catch (Exception e) {
            // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so setup
            // errors stop the start instead of returning false.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in setting up nsx system events program", e);
        }
    }

    private void registerEventMappers(SystemEventMappers mappers) {
        mappers.registerSystemEventMapper(ObjectType.ApplyRuleToVnicFailedEvent,
                                            new DistributedFirewallApplyVMEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.ContainerConfigUpdateOnVnicFailedEvent,
                                            new DistributedFirewallApplyVMEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.SpoofguardApplyToVnicFailedEvent,
                                            new DistributedFirewallApplyVMEventMapper(configStore));

        mappers.registerSystemEventMapper(ObjectType.FilterConfigApplyOnHostFailedEvent,
                                            new DistributedFirewallApplyHostEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.RulesetLoadOnHostFailedEvent,
                                            new DistributedFirewallApplyHostEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.ConfigUpdateOnHostFailedEvent,
                                            new DistributedFirewallApplyHostEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.SpoofguardConfigUpdateOnHostFailedEvent,
                                            new DistributedFirewallApplyHostEventMapper(configStore));


        mappers.registerSystemEventMapper(ObjectType.HostMessagingConfigurationFailedEvent,
                                            new FeatureImpactedEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.HostMessagingConnectionReconfigurationFailedEvent,
                                            new FeatureImpactedEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.HostMessagingConfigurationFailedNotificationSkippedEvent,
                                            new FeatureImpactedEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.HostMessagingInfrastructureDownEvent,
                                            new FeatureImpactedEventMapper(configStore));

        mappers.registerSystemEventMapper(ObjectType.EdgeVMNotRespondingEvent,
                                            new EdgeVMNotRespondingEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.EdgeUnhealthyEvent,
                                            new EdgeUnhealthyEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.EdgeVMCommunicationFailureEvent,
                                            new EdgeVMCommunicationFailureEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.GenericNSXSystemEvent,
                                            new GenericNSXSystemEventMapper(configStore));
        mappers.registerSystemEventMapper(ObjectType.OtherCriticalNSXEvent,
                                            new GenericNSXSystemEventMapper(configStore));
    }


    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("NSX system events processor message type {}", inputSDM.getType());

        // Exactly one payload is expected; zero or several skip the whole message.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        int customerId = inputSDM.getCustomerId();
        try {
            NSXSystemEventsDataEntity entity = CommonUtils
                    .parseObject(payload.toByteArray(), NSXSystemEventsDataEntity.class);

            // A payload that parses without entity data has nothing to process.
            if (entity.getEntityData() == null) {
                logger.error("Unable to parse data entity for NSX system events");
                return Optional.absent();
            }
            
            //Builds a session used to look up the VC for the NSX manager, then processes the batch
            ISession session = SessionFactory.getInstance()
                    .getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
            VmwareUtils vmwareUtils = new VmwareUtils(session);

            // The manager id is reduced with extractHostname, and that form is used in every
            // bookmark key and reference below.
            String mgrId = CommonUtils.extractHostname(entity.getManagerId());
            processEventCodeBatch(customerId, mgrId, entity, inputSDM.getTimestamp(), vmwareUtils);
        } catch (Exception e) {
            // Failures are logged, not rethrown; every path returns absent, so this processor
            // emits no output messages.
            CommonUtils.logException(logger, e, String.format(
                "Error in processing NSX system events : [%s] ", e.getMessage()));
        }
        return Optional.absent();
    }


    /**
     * Loads the bookmark for this code, drops already-seen events, and needs a VC for the manager
     * before going on. Closure codes then close opened events. Other codes write the new bookmark,
     * map and open each event, and close stale ones.
     */
    private void processEventCodeBatch(int customerId, String mgrId, NSXSystemEventsDataEntity entity, long sdmTs,
                                       VmwareUtils vmwareUtils) throws Exception {

        Stopwatch stopwatch = Stopwatch.createStarted();

        //Events mapped in this batch, keyed by event type
        Multimap<String, BaseEvent> eventMap = ArrayListMultimap.create();

        // A fresh builder for the bookmark that is written back; the stored one is parsed into
        // bookmark below.
        NsxSystemEventBookmark.Builder latestEventCodeKey = NsxSystemEventBookmark.newBuilder();

        final int batchEventCode = (int) entity.getBatchEventCode();
        logger.info("Number of events received {} for {}", entity.getEntityData().getSystemEvent().size(),
                    batchEventCode);
        // -1 stands for no bookmark, so any real id or timestamp replaces it through Math.max.
        long latestTs = -1;
        long latestEventId = -1;
        String storedEventCodeBookmark;

        NsxSystemEventBookmark.Builder bookmark = NsxSystemEventBookmark.newBuilder();
        String eventCodeKey = getEventCodeKeyvalStoreKey(customerId, mgrId, batchEventCode);

        // get() waits for the store result; a null or empty value means no bookmark yet.
        storedEventCodeBookmark = configStore.getKeyValStore().get(customerId, eventCodeKey).get();
        if (NullOrEmpty.isFalse(storedEventCodeBookmark, true)) {
            // The bookmark is kept in protobuf text format and is parsed back into the builder
            // here.
            TextFormat.merge(storedEventCodeBookmark, bookmark);
            latestTs = bookmark.getLastSeenTs();
            latestEventId = bookmark.getEventId();
        } else {
            logger.info("No event code bookmark found for {}", eventCodeKey);
        }

        logger.info("After reading bookmark for event: {}: Bookmarked event id: {}, Bookmarked event timestamp: {}",
                    batchEventCode, latestEventId, latestTs);

        Set<Integer> seen = Sets.newHashSet();
        List<SystemEvent> sysEvents = new ArrayList<>(entity.getEntityData().getSystemEvent());

        // Ascending timestamp order, so events are opened and closed in time order;
        // Collections.sort is stable, so equal timestamps keep input order.
        Collections.sort(sysEvents, new Comparator<SystemEvent>() {
            @Override public int compare(SystemEvent o1, SystemEvent o2) {
                long t1 = o1.getTimestamp();
                long t2 = o2.getTimestamp();
                if (t1 < t2) {
                    return -1;
                } else if (t1 > t2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        Iterator<SystemEvent> it = sysEvents.iterator();

        while (it.hasNext()) {
            SystemEvent event = it.next();
            // Drops ids at or below the stored bookmark id (the protobuf default 0 when there is
            // none) and ids repeated in this batch; with bookmark 100 and ids 99, 101, 101, 102,
            // only 101 and 102 stay and latestEventId becomes 102.
            if (event.getEventId() <= bookmark.getEventId() || seen.contains(event.getEventId())) {
                it.remove();
                logger.info("Dropping event {}, last seen EventId {}, last seen EventTs {}, current EventId {}, "
                                + "current EventTs {}", StringUtils.removeNewLines(event.toString()),
                            latestEventId, latestTs, event.getEventId(), event.getTimestamp());
            } else {
                seen.add(event.getEventId());
                // Max is needed because the list is sorted by timestamp, not by id.
                latestEventId = Math.max(latestEventId, event.getEventId());
                latestTs = Math.max(latestTs, event.getTimestamp());
            }
        }

        Optional<VCManager> vcOp = vmwareUtils.getVCForNSX(customerId, mgrId);

        Integer openedEventCode = NSXSystemEvent.getOpenedEventCode(batchEventCode);
        // Without a VC nothing is mapped and no bookmark is written; for opening codes, stale
        // events are still closed.
        if (vcOp.isPresent() == false) {
            if (openedEventCode == null) {
                closeEventsPeriodically(customerId, mgrId, batchEventCode, latestTs, sdmTs);
            }
            logger.error("No VC for NSX {} yet - skipping NSX system events ", mgrId);
            return;
        }
        VCManager vcManager = vcOp.get();

        // Canonical reference to the NSX manager, passed to every mapper call.
        Reference nsxManager = ProgramUtils
                .createCanonicalRef(configStore, customerId, mgrId, NSXManager.ENTITY_TYPE, mgrId);

        logger.info("After iterating over events: latestEventId: {}, latestTs: {}", latestEventId, latestTs);

        //If the batch event code is a closure event, close the matching opened events and then stale ones
        if (openedEventCode != null) {
            // Closure batches work under the opened code's bookmark key, and they return before
            // any bookmark is written for the closure code itself.
            closeOpenedEvent(customerId, mgrId, vcManager.getManagerId(), nsxManager, openedEventCode, latestTs, sysEvents);
            closeEventsPeriodically(customerId, mgrId, openedEventCode, latestTs, sdmTs);
            return;
        }

        //Promote latest event timestamp in bookmark so that open events can be closed if batch is empty
        if (entity.getEntityData().getSystemEvent().size() == 0) {
            // An empty batch lifts the last-seen time to at least sdmTs minus the grace period;
            // sdmTs 10,000,000 with grace 7,200,000 gives at least 2,800,000, so stale closing can
            // proceed without new events.
            latestTs = Math.max(latestTs, sdmTs - nsxEventGracePeriod);
            logger.info("Empty batch for event:{}, {}  {}", batchEventCode, latestEventId, latestTs);
        }

        //set bookmark for batchEventCode
        String bookmarkStr = TextFormat.printToString(latestEventCodeKey
                .setEventId(latestEventId)
                .setLastSeenTs(latestTs)
                .build());
        // The bookmark is written before mapping, so events that fail to map below count as seen
        // and are not offered again.
        configStore.getKeyValStore().set(customerId, eventCodeKey, bookmarkStr, Long.MAX_VALUE).get();
        logger.info("Setting bookmark key={} value={}", eventCodeKey, StringUtils.removeNewLines(bookmarkStr));

        //if empty batch - close open events till bookmark and return
        if (entity.getEntityData().getSystemEvent().size() == 0) {
            closeEventsPeriodically(customerId, mgrId, batchEventCode, latestTs, sdmTs);
            return;
        }

        for (SystemEvent systemEvent : sysEvents) {

            // A configured custom severity for the code overrides the NSX-reported one, both for
            // choosing the event type here and for the severity stored on the event.
            String customSeverity = SystemEventSeverityUtil.getSeverity(systemEvent.getEventCode());
            Severity severity = NSXSystemEvent.mapSeverity(systemEvent.getSeverity());

            if (NullOrEmpty.isFalse(customSeverity)) {
                severity = SystemEventSeverityUtil.mapSeverity(customSeverity);
            }
            NSXSystemEventType eventType = NSXSystemEventType
                    .getNSXSystemEventsType(systemEvent.getEventCode(), severity);

            BaseSystemEventMapper mapper = mappers.getMapper(eventType.getObjectType());
            String eventTypeKey = getNSXEventTypeKey(eventType);
            BaseEvent event;
            try {
                event = mapper.map(systemEvent, nsxManager, vcManager.getManagerId());
                if (NullOrEmpty.isFalse(customSeverity)) {
                    event.setEventSeverity(customSeverity);
                } else {
                    // Without a custom severity, the customer's event type state supplies the
                    // severity, falling back to the type's default event info when there is no
                    // state.
                    EventTypeState ets = eventManager.getEventPropertiesData()
                            .getEventTypeState(customerId, ObjectType.valueOf(BaseEvent.getSimpleType(event.getEntityType())));
                    if (ets == null) {
                        EventInfo ei = eventManager.getEventPropertiesData()
                                .getEventInfo(ObjectType.valueOf(BaseEvent.getSimpleType(event.getEntityType())));
                        event.setEventSeverity(ei.getSeverity());
                    } else {
                        event.setEventSeverity(ets.getSeverity().getValue());
                    }
                }
                eventMap.put(eventTypeKey, event);
            } catch (SkipEventException e) {
               logger.info(e.getMessage());
                continue;
            } catch (Exception e) {
                // Other failures are logged per event, so one bad event does not stop the rest of
                // the batch.
                String msg = String
                        .format("Error in processing NSX system event id [%s] : error [%s] ", systemEvent.getEventId(),
                                e.getMessage());
                CommonUtils.logException(logger, e, msg);
                continue;
            }
            // Opened under a key built from the manager and the event's vendor event type.
            eventManager
                    .openEvent(customerId, NSX_EVENT_NAMESPACE, getBookmarkKey(mgrId, event.getVendorEventType()), event, true);
        }
        // After opening, stale events for this code are closed using the batch's latest timestamp.
        closeEventsPeriodically(customerId, mgrId, batchEventCode, latestTs, sdmTs);
        stopwatch.stop();
        logger.info(
                String.format("%d millisec taken for processing %d events", stopwatch.elapsed(TimeUnit.MILLISECONDS),
                        entity.getEntityData().getSystemEvent().size()));
    }

    /**
     * Maps a closure system event as if it carried the opened code: severity comes from the opened
     * code's custom setting or from NSX, and the mapper comes from the type chosen for that code.
     * This gives the closure event anchors in the same form as the events it should close.
     */
    private BaseEvent getClosureEvent(SystemEvent systemEvent, Reference nsxManager, String vcManagerId,
                                                Integer openedEventCode) {

        String customSeverity = SystemEventSeverityUtil.getSeverity(openedEventCode);
        Severity severity = NSXSystemEvent.mapSeverity(systemEvent.getSeverity());
        if (NullOrEmpty.isFalse(customSeverity)) {
            severity = SystemEventSeverityUtil.mapSeverity(customSeverity);
        }
        NSXSystemEventType eventType = NSXSystemEventType.getNSXSystemEventsType(openedEventCode, severity);
        BaseSystemEventMapper mapper = mappers.getMapper(eventType.getObjectType());
        BaseEvent event = mapper.map(systemEvent, nsxManager, vcManagerId);
        return event;
    }

    //For each closure event, close the opened event whose anchor entities match
    private void closeOpenedEvent(int customerId, String mgrId, String vcManagerId, Reference nsxManager,
                                  Integer openedEventCode, long closeTs, List<SystemEvent> sysEvents) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Same key form as periodic closing for the opened code, e.g. "nsx1_12".
        String bookmarkKey = getBookmarkKey(mgrId, "" + openedEventCode);
        logger.info("Attempting to close events at bookmark {}", bookmarkKey);

        // Each closure event ends at most one open event, the one antiEventcloseStrategy picks;
        // closeTs is the batch's latest timestamp.
        for (SystemEvent systemEvent : sysEvents) {
            BaseEvent event = getClosureEvent(systemEvent, nsxManager, vcManagerId, openedEventCode);
            logger.info("Closure event : {}", event);
            eventManager.closeEvents(customerId, NSX_EVENT_NAMESPACE, bookmarkKey, closeTs,
                    event, antiEventcloseStrategy, true);
        }
        stopwatch.stop();
        logger.info(String.format("%d millisec taken for closing open events", stopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }

    private String getEventCodeKeyvalStoreKey(int customerId, String mgrId, int eventCode) {
        // makeKey scopes the per-manager, per-code string to the customer and this class.
        return configStore.getKeyValStore()
                .makeKey(customerId, NSXSystemEventsProcessor.class,
                        String.format("%s:%s_%s", mgrId, NSX_EVENT_KEY, eventCode));
    }

    private String getNSXEventTypeKey(NSXSystemEventType type) {
        return String.format("%s", type.getObjectType().toString());
    }

    /**
     * Joins manager and code or event type with an underscore, e.g. "nsx1" and "12" give
     * "nsx1_12".
     */
    private String getBookmarkKey(String mgrId, String s) {
        return String.format("%s_%s", mgrId, s);
    }

    /**
     * Closes open events under this manager and code through closeStrategy, which drops those not
     * updated for longer than the stale period. It runs after each batch, so events close even
     * when no closure event arrives.
     */
    private void closeEventsPeriodically(final int customerId, final String mgrId, int eventCode, final long closeTs,
                                         final long sdmTs) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String bookmarkKey = getBookmarkKey(mgrId, "" + eventCode);
        logger.info("Attempting to close events at bookmark {}", bookmarkKey);
        Collection<EventKeyV2> closed = eventManager.closeEvents(customerId, NSX_EVENT_NAMESPACE, bookmarkKey, closeTs,
                                                                 closeStrategy, true, sdmTs);
        logger.info("Closed event code {} count {}", eventCode, closed.size());
        stopwatch.stop();
        logger.info(String
                            .format("%d millisec taken for closing %d events", stopwatch.elapsed(TimeUnit.MILLISECONDS),
                                    closed.size()));
    }
}
