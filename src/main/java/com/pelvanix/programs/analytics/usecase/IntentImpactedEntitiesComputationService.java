/*
 * Computes, for one intent, how long each entity was affected by that intent's events in the 24
 * hours before the session start, and stores the totals as an impacted-entities denorm object.
 * computeImpactedEntitiesForIntent loads the intent, checks that its type is eligible, and then
 * runs the open-event pass and the close-event pass. Both passes add milliseconds into one map
 * keyed by entity model key, and both find events through getEventMks with the same window. Only
 * after both passes finish do batch tasks read that map, look up each entity's name in parallel
 * and collect ImpactDuration objects. The result is then written to the config store, stamped with
 * the session time.
 */
package com.pelvanix.programs.analytics.usecase;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ImpactDuration;
import com.pelvanix.model.denormalized.ImpactedEntities;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

public final class IntentImpactedEntitiesComputationService {

    /**
     * Customer id, used both to create the impacted-entities model key and to scope the event
     * search.
     */
    private final int cid;
    private final ISession session;
    private final Logger logger;
    private final SearchUtils searchUtils;
    /**
     * Executor that runs only the per-entity name lookups submitted through BatchOperation.
     */
    private final ListeningExecutorService useCaseExecutorService;
    private final SessionUtils sessionUtils;

    /**
     * The first %s receives the intent's model key and the second receives the status, "OPEN" or
     * "CLOSED"; archived events are excluded.
     */
    private static final String analyticsEventQuery = "Events where alertConfigRef.modelKey.key = '%s' and " +
            "Archived = false and status = '%s'";

    /**
     * Holds the names of the SDWAN Intent enum constants, filled once at class load; an intent
     * whose intentTypeId is not one of these names is rejected before any query runs.
     */
    private static final Set<String> intentTypes = new HashSet<>();
    static {
        /**
         * Currently support only SDWAN specific intent types.
         */
        intentTypes.addAll(Stream.of(UseCaseAnalyticsConstants.SDWanConstants.Intent.values())
                .map(Enum::name)
                .collect(Collectors.toSet()));
    }

    /**
     * Creates a new IntentImpactedEntitiesComputationService
     * @param session a system session
     * @param executorService an executorService for use case specific stuff
     * @param cid customer id
     */
    public IntentImpactedEntitiesComputationService(int cid,
                                                    ISession session,
                                                    SearchUtils searchUtils,
                                                    ListeningExecutorService executorService,
                                                    Logger logger,
                                                    SessionUtils sessionUtils){
        this.cid = cid;
        this.session = session;
        this.sessionUtils = sessionUtils;
        this.searchUtils = searchUtils;
        this.logger = logger;
        this.useCaseExecutorService = executorService;
    }

    /**
     * For a given intent, compute impacted entities with duration
     * @param intentMk intent model key
     */
    public final void computeImpactedEntitiesForIntent(ModelKey intentMk) throws Exception{

        // A null result means no denorm exists for the key; the method then returns without
        // storing anything.
        IntentDO intentDO = (IntentDO) sessionUtils.getDenorm(intentMk, IntentDO.newBuilder());
        if (null == intentDO) {
            logger.info("Denorm entity not found for intent mk: {} at time: {}",
                        intentMk,
                        session.getSessionInitTime());
            return;
        }

        // The type id must be present and one of the enum names; both passes later use this id to
        // look up the per-intent list of object types to ignore.
        if (!intentDO.hasIntentTypeId() ||
                !intentTypes.contains(intentDO.getIntentTypeId())) {
            logger.error("Cannot process intent: {} as intent type is not eligible. Returning", intentMk);
            return;
        }

        logger.info("Computing Impacted Entities for intent: {} at time: {}",
                    intentMk,
                    session.getSessionInitTime());

        // The window is [now - 86,400,000 ms, now], which is 24 hours; for example, now =
        // 100,000,000 gives start = 13,600,000.
        long now = session.getSessionInitTime();
        // look back one day
        long start = now - 86400000L;
        // The GUID is derived from the intent's model key, so every run for the same intent
        // resolves to the same impacted-entities model key, created on first use.
        String impactedEntitiesGuid = GuidUtils.getImpactedEntitiesGuid(ModelKey.create(intentDO.getModelKey()));
        ModelKey impactedEntitiesMk = sessionUtils.getOrCreateModelKey(cid, impactedEntitiesGuid, ObjectType.ANA_INTENT_IMPACTED_ENTITIES);

        // This map is shared by both passes, so an entity hit by an open event lasting 7,200,000
        // ms and a closed event lasting 1,800,000 ms ends with 9,000,000.
        Map<ModelKey, Long> entityToDurationMap = new HashMap<>();
        computeEntityToTimeDurationForOpenEvent(intentDO, start, now, entityToDurationMap);
        computeEntityToTimeDurationForCloseEvent(intentDO, start, now, entityToDurationMap);

        // The intent reference carries both the key and the name, so readers of the stored object
        // can show the intent without loading it.
        ImpactedEntities.Builder impactedEntitiesBuilder = ImpactedEntities.newBuilder()
                .setModelKey(impactedEntitiesMk.getKey())
                .setName(impactedEntitiesGuid)
                .setIntent(ReferenceDO.newBuilder().setModelKey(intentDO.getModelKey())
                        .setName(intentDO.getName()).build());

        // Even when no entity was affected, an object is stored with the intent reference and no
        // impacted entities, then the method returns.
        if (NullOrEmpty.isTrue(entityToDurationMap)) {
            logger.info("Stored impacted entity: {} without entities for intent: {} at time: {} ", impactedEntitiesMk, intentDO.getModelKey(), now );
            ConfigStoreUtils.storeDenormObject(session.getConfigStore(), impactedEntitiesMk, impactedEntitiesBuilder.build(), now);
            return;
        }

        //load entity DO and update impacted entities
        ConcurrentHashSet<ImpactDuration> impactDurationSet = new ConcurrentHashSet<>();
        // Each entity gets its own task, because building its entry needs a store read for the
        // name; the tasks only read entityToDurationMap, and results go into the concurrent set
        // because several threads add to it.
        BatchOperation batchOperation = new BatchOperation(useCaseExecutorService, logger);
        for (ModelKey entityMk : entityToDurationMap.keySet()) {
            batchOperation.submit(() -> impactDurationSet.add(getImpactDurationForEntity(entityMk, entityToDurationMap.get(entityMk))));
        }
        // The set is read only after complete() is called on the batch.
        batchOperation.complete();

        // Entities are added only when the set has entries; otherwise the object is stored with
        // the intent reference alone.
        if (NullOrEmpty.isFalse(impactDurationSet)) {
            logger.info("Total impacted entities for intent: {} are : {}", intentDO.getModelKey(), impactDurationSet.size());
            impactedEntitiesBuilder.addAllImpactedEntities(impactDurationSet);
        }

        // Written with the session time as its timestamp, the same time used as the window end.
        ConfigStoreUtils.storeDenormObject(session.getConfigStore(), impactedEntitiesMk, impactedEntitiesBuilder.build(), now);
    }


    /**
     * Load DO of given entity and build ImpactDuration obj
     */
    private ImpactDuration getImpactDurationForEntity(ModelKey entityMk,
                                                      long durationInMillis) throws Exception{
        //get entity name
        String name = session.<String>retrieve(entityMk, BaseCoreEntity.PropertyName._name.toString()).get();
        // The reference always carries the entity key; the name is set only when the retrieved
        // name is non-empty.
        ReferenceDO.Builder ref = ReferenceDO.newBuilder().setModelKey(entityMk.getKey());
        if (NullOrEmpty.isFalse(name)) {
            ref.setName(name);
        }
        // The duration is stored in milliseconds, and the unit string is the enum name
        // "MILLISECONDS".
        return ImpactDuration
                .newBuilder()
                .setEntity(ref)
                .setDuration(durationInMillis)
                .setDurationUnit(TimeUnit.MILLISECONDS.name())
                .build();
    }

    /**
     * compute time duration for close events for given time window
     * @param intentDO - intent DO
     * @param start -  time range
     * @param end - time range
     * @param entityToDurationMap - map the durations are added to
     */
    private void computeEntityToTimeDurationForCloseEvent(IntentDO intentDO,
                                                          long start,
                                                          long end,
                                                          Map<ModelKey, Long> entityToDurationMap) {

        //get all close events for given intent
        List<ModelKey> eventMks = getEventMks(String.format(analyticsEventQuery, intentDO.getModelKey(), "CLOSED"), start, end);
        // With no closed events in the window, the map keeps only what the open pass added.
        if (NullOrEmpty.isTrue(eventMks)) {
            logger.info("no close event found for: {}.", intentDO.getModelKey());
            return;
        }

        // Asks for at most the last 2 versions of each event's canonical property inside the
        // window; indexability is worked out once from the first event's object type and reused
        // for every event.
        TimeSeriesFilter tsFilter = createTsFilter(start, end, 2);
        ConfigStore.Indexable indexable = ConfigStoreUtils.isIndexable(BaseCoreEntity.PropertyName._canonical.name(), eventMks.get(0).getObjectType());

        for (ModelKey eventMk : eventMks) {
            try{
                // A fresh set for each event removes entities that appear as both related and
                // anchor, so each entity gets this event's duration only once.
                Set<ModelKey> entities = new HashSet<>();
                ConfigKey configKey = ConfigKey.parseSerializedKey(eventMk.getKey());
                Iterable<ConfigStore.ValueWithVersion<String>> eventVersions =
                        session.getConfigStore().<String>getPropertyTimeSeries(configKey, BaseCoreEntity.PropertyName._canonical.name(), tsFilter, indexable).get();
                if (NullOrEmpty.isTrue(eventVersions)) {
                    logger.info("No versions found for event {}", eventMk);
                    continue;
                }

                // The first returned version supplies the event body and start time; the second,
                // when present, supplies the timestamp taken as the close time.
                Iterator<ConfigStore.ValueWithVersion<String>> eventVersionsIterator = eventVersions.iterator();
                // With only one version in the window, that version is the closing one and is
                // used both for the event details and for the close time.
                ConfigStore.ValueWithVersion<String> oldVersion = eventVersionsIterator.next();
                ConfigStore.ValueWithVersion<String> newVersion = eventVersionsIterator.hasNext() ? eventVersionsIterator.next() : oldVersion;
                // An empty stored value cannot be parsed into an event, so the event is skipped.
                if (NullOrEmpty.isTrue(oldVersion.value)) {
                    logger.error("value in oldVersion for Event is null for event mk: {}", eventMk);
                    continue;
                }

                // Parses the stored canonical string into a BaseEvent; a null result skips the
                // event.
                BaseEvent event = (BaseEvent)CommonUtils.parseObject(oldVersion.value, BaseEvent.class);
                if (null == event) {
                    logger.error("Old version of Event is null for event mk: {}", eventMk);
                    continue;
                }

                // The start is the event's own timestamp, which is not clipped to the window
                // start, while the end is capped at the window end.
                long eventStart = event.getTimestampInMs();
                // Example: event timestamp 1,000, close version at 5,000 and end 4,000 give
                // eventEnd 4,000 and a duration of 3,000.
                long eventEnd = Math.min(end, newVersion.timestamp);

                entities.addAll(event.getRelatedEntities().stream().map(Reference::getModelKey).collect(Collectors.toSet()));
                entities.addAll(event.getAnchorEntities().stream().map(Reference::getModelKey).collect(Collectors.toSet()));

                long durationInMillis = eventEnd - eventStart;
                for (ModelKey entityMk : entities) {
                    // Entities whose object type is in the common ignore list, or in this intent
                    // type's ignore list, get no duration.
                    if (UseCaseAnalyticsConstants.commonObjTypesToIgnore.contains(entityMk.getObjectType()) ||
                            UseCaseAnalyticsConstants.objTypesToIgnorePerIntent.get(intentDO.getIntentTypeId()).contains(entityMk.getObjectType())) {
                        continue;
                    }
                    // computeIfAbsent seeds a missing entry with 0 and put stores the sum; for
                    // example, 7,200,000 from the open pass plus 1,800,000 gives 9,000,000.
                    long currentVal = entityToDurationMap.computeIfAbsent(entityMk, T -> 0L);
                    entityToDurationMap.put(entityMk, currentVal + durationInMillis);
                }
            } catch (Exception e) {
                logger.error("Exception while storing impacted entities of close event: {} for intent: {}, Error: {}", eventMk, intentDO.getModelKey(), e);
            }
        }
    }

    /**
     * compute time duration for open events for given time window
     * @param intentDO - intent DO
     * @param start -  time range
     * @param end - time range
     * @param entityToDurationMap - map the durations are added to
     */
    private void computeEntityToTimeDurationForOpenEvent(IntentDO intentDO,
                                                         long start,
                                                         long end,
                                                         Map<ModelKey, Long> entityToDurationMap) {

        //get all event mks with open status for given intent
        List<ModelKey> eventMks = getEventMks(String.format(analyticsEventQuery, intentDO.getModelKey(), "OPEN"), start, end);
        // With no open events, the map is left empty for the close pass to fill.
        if (NullOrEmpty.isTrue(eventMks)) {
            logger.info("no open event found for: {}.", intentDO.getModelKey());
            return;
        }

        for (ModelKey eventMk : eventMks) {
            try {
                Set<ModelKey> entities = new HashSet<>();
                // Reads the event's current canonical value directly, instead of its version
                // history, because an open event has no close time.
                BaseEvent event = session.<BaseEvent>get(eventMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null == event) {
                    logger.error("Event entity is null for open event mk: {}", eventMk);
                    continue;
                }

                entities.addAll(event.getRelatedEntities().stream().map(Reference::getModelKey).collect(Collectors.toSet()));
                entities.addAll(event.getAnchorEntities().stream().map(Reference::getModelKey).collect(Collectors.toSet()));
                // An open event counts from its timestamp up to the window end; for example, end
                // 100,000,000 and timestamp 92,800,000 give 7,200,000. The start is not clipped to
                // the window start.
                long durationInMillis = end - event.getTimestampInMs();
                for (ModelKey entityMk : entities) {
                    if (UseCaseAnalyticsConstants.commonObjTypesToIgnore.contains(entityMk.getObjectType()) ||
                            UseCaseAnalyticsConstants.objTypesToIgnorePerIntent.get(intentDO.getIntentTypeId()).contains(entityMk.getObjectType())) {
                        continue;
                    }
                    long currentVal = entityToDurationMap.computeIfAbsent(entityMk, T -> 0L);
                    entityToDurationMap.put(entityMk, currentVal + durationInMillis);
                }
            } catch (Exception e) {
                // As in the close pass, one bad event is logged and the rest are still processed.
                logger.error("Exception while storing impacted entities of open event: {} for intent: {}, Error: {}", eventMk, intentDO.getModelKey(), e);
            }
        }
    }

    /**
     * get event mks based on the search query
     * @param query - event search query
     * @param start - time range
     * @param end - time range
     * @return list of event mks
     */
    private List<ModelKey> getEventMks(String query, long start, long end){
        logger.info("Running query: {}", query);
        try{
            // A filter-only context in UTC limits the search to events within [start, end].
            QueryContext queryContext = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
            queryContext.setTimeRange(new TimeRange(new DateTime(start, DateTimeZone.UTC), new DateTime(end, DateTimeZone.UTC)));

            SearchUtils.QueryResult queryResult = searchUtils.runSearch(cid, query, null, queryContext).get();
            // Both a null result and empty doc ids produce an empty list, which both callers treat
            // as having no events.
            if (queryResult == null || DocIds.isNullOrEmpty(queryResult.getDocIds())) {
                logger.info("No events found with intent with query {}", query);
                return Collections.emptyList();
            }

            return DocIds.toMks(queryResult.getDocIds());

        } catch (Exception e){
            logger.error("Error while getting events for search query: {}, Error: {}", query, e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds a version filter over [startTime, endTime] that keeps the last `limit` versions; its
     * only caller passes 2, so both the opening version and the closing version can be read.
     */
    private TimeSeriesFilter createTsFilter(long startTime,
                                            long endTime,
                                            int limit) {

        TimeSeriesFilter tsFilter = new TimeSeriesFilter();
        tsFilter.startTime = startTime;
        tsFilter.endTime = endTime;
        tsFilter.lastN = limit;
        return tsFilter;
    }
}
