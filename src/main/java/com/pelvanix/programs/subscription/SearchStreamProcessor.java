/*
 * Periodically re-runs each customer's saved search streams and turns changes in their result sets
 * into stored events. scheduledExecute walks the customers. processSearchStreams matches each
 * stream to its active ALERT subscriptions. A stream with no subscriptions has its stored runtime
 * removed and its open problems closed. A subscribed stream has its query parsed and executed. The
 * hits become a SearchStreamRuntimeData, stored under _runtime, and the version stored before it
 * is diffed against the new one. The diff can emit a membership change event, a membership problem
 * event or an empty-stream problem event. Problem events use a per-stream GUID, so each stream has
 * at most one open problem object per type; change events get a fresh random id every time.
 */
package com.pelvanix.programs.subscription;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.change.ChangeEventProcessorUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SearchStreamRuntimeData;
import com.pelvanix.model.core.events.EmptySearchStreamProblemEvent;
import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.events.SearchStreamMembershipChangeEvent;
import com.pelvanix.model.core.events.SearchStreamMembershipProblemEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.SearchResult;
import com.pelvanix.model.denormalized.SearchStream;
import com.pelvanix.model.denormalized.SearchStreamRuntime;
import com.pelvanix.model.denormalized.SubscriptionV2;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.AdminState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryNode;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.query.runner.Runner;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.EventStateManagerFactory;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on a schedule as an SDM processor; its static helpers take the stores they need as
 * arguments, so other callers can reuse them with a given `now` timestamp.
 */
public class SearchStreamProcessor extends BaseSDMProcessor {
    private static final Logger logger = LoggerFactory.getLogger(SearchStreamProcessor.class);

    /**
     * Class-property key read in doStart to override the default window.
     */
    public static final String NEW_ENTITY_SUPPRESS_TIME_PROPERTY = "NEW_ENTITY_SUPPRESS_TIME_IN_MS";
    // 4 hours
    public static final int NEW_ENTITY_SUPPRESS_TIME_PROPERTY_DEFAULT = 4 * 60 * 60 * 1000;

    /**
     * Passed to the Runner next to 0 when each stream's query is built, bounding how many hits one
     * stream can return.
     */
    private static final int MAX_RESULT_COUNT = 10000;
    private static final int DOCID_DEDUP_MAX_HITS = 500000;
    /**
     * Applied to both the fetch limit with model keys and the per-shard limit without them, after
     * the query is parsed.
     */
    private static final int MAX_HITS_PER_SHARD = 500000;


    /**
     * Shared schema from the program library, handed to each query loader and runner in
     * scheduledExecute.
     */
    private Schema schema = StoreProgramLibrary.schema;
    /**
     * Holds the default until doStart replaces it with the configured value.
     */
    private long newSuppressWindowInMS = NEW_ENTITY_SUPPRESS_TIME_PROPERTY_DEFAULT;

    /*
     Event types emitted by this processor itself; they are excluded from search stream results:
     SearchStreamMembershipChangeEvent, SearchStreamMembershipProblemEvent, EmptySearchStreamChangeEvent, EmptySearchStreamProblemEvent
     */
    private static final List<Integer> myEventTypes = Arrays.asList(new Integer[]{ObjectType.SearchStreamMembershipChangeEvent.getNumber(), ObjectType.SearchStreamMembershipProblemEvent.getNumber(),
            ObjectType.EmptySearchStreamChangeEvent.getNumber(), ObjectType.EmptySearchStreamProblemEvent.getNumber()});

    /**
     * Reads the suppress window only after the base class starts successfully; a failed base start
     * returns false and leaves the default in place.
     */
    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        // The property is read as an int and widened into the long field; an absent property
        // yields the 4-hour default.
        newSuppressWindowInMS = sdmProcessorClassConfig.getClassProperties().getInt(NEW_ENTITY_SUPPRESS_TIME_PROPERTY, NEW_ENTITY_SUPPRESS_TIME_PROPERTY_DEFAULT);
        logger.info("newSuppressWindowInMS {}", newSuppressWindowInMS);

        return true;
    }

    /**
     * Filters a collection of subscriptions down to those alerting on this exact stream. A
     * subscription is kept only if it is active, of type ALERT, does not use the any-filter, and
     * has a filter key equal to the stream's model key. A null collection is treated as empty and
     * yields an empty list. Input order is preserved. For example, three subscriptions where one
     * is inactive and one points at another stream's key return a list holding the third alone.
     */
    public static List<SubscriptionV2> getSearchSubscriptions(SearchStream searchStream,
                                                              Collection<SubscriptionV2> subscriptions) {
        String searchKey = searchStream.getModelKey();
        List<SubscriptionV2> netSubscriptions = new ArrayList<>();

        for (SubscriptionV2 subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            if (!subscription.getActive() || subscription.getType() != SubscriptionV2.Type.ALERT) {
                continue;
            }

            // Any-filter subscriptions are dropped before the key comparison, so only
            // subscriptions naming a single stream count as its subscribers.
            if (SubscriptionV2Manager.isAnyFilter(subscription.getAlertData().getFilterKey())) {
                continue;
            }

            // Compares as strings, so the stream key and the subscription filter key must use the
            // same key text form.
            if (!searchKey.equals(subscription.getAlertData().getFilterKey())) {
                continue;
            }

            netSubscriptions.add(subscription);
        }

        logger.info("searchStream={}, netSubscriptions={}", searchStream, netSubscriptions);
        return netSubscriptions;
    }

    /**
     * Builds the runtime snapshot for one stream from the query hits. It walks every doc id
     * version and keeps each hit whose object type is not one of this processor's own event types.
     * Each kept hit becomes a SearchResult keyed by customer, object type and object id. The
     * resulting SearchStreamRuntime is wrapped in a SearchStreamRuntimeData carrying the stream's
     * key and name.
     */
    public static SearchStreamRuntimeData getSearchResultRuntime(SearchStream searchStream,
                                                                 DocIds docIds) {
        logger.info("searchStream={}, docIds={}", searchStream, docIds.size());
        SearchStreamRuntime.Builder builder = SearchStreamRuntime.newBuilder();
        builder.setName(searchStream.getName()).setModelKey(searchStream.getModelKey());

        docIds.docIdVersionIter((idx, cid, ot, oid, ts, name, endTs, status) -> {
            // Skip events emitted by this processor.
            if(myEventTypes.contains(ot)) return true;

            // A null or empty name is stored as "Unknown", so each result always has a display
            // name.
            SearchResult.Builder sr = SearchResult.newBuilder().setModelKey(ModelKey.createKey(cid, ot, oid))
                    .setName(NullOrEmpty.isTrue(name) ? "Unknown" : name).setStartTimestamp(ts);

            // An end timestamp of -1 leaves the field unset, which marks the result as still open;
            // any other value is copied over.
            if (endTs != -1) {
                sr.setEndTimestamp(endTs);
            }

            builder.addResult(sr.build());

            // The callback returns true in both branches, so skipping one of this processor's own
            // events does not end the walk.
            return  true;
        });

        SearchStreamRuntimeData streamRuntimeData = new SearchStreamRuntimeData();
        streamRuntimeData.setModelKey(new ModelKey(searchStream.getModelKey()));
        streamRuntimeData.setName(searchStream.getName());
        streamRuntimeData.updateResults(builder.build());
        logger.info("streamRuntimeData={}", streamRuntimeData);

        return streamRuntimeData;
    }

    /**
     * Closes the single open problem of one type for a stream by deleting the event's canonical
     * property at `now`. Only the two problem types are accepted; any other type throws a
     * RuntimeException before any store access. The event is found through the type's GUID for the
     * stream reference, which maps to one object id. When no object id exists for that GUID there
     * is no open problem and the method returns without writing.
     */
    public static void closeOpenProblemsOnSearchStream(SearchStream searchStream,
                                                       ConfigStore configStore,
                                                       ObjectType eventType,
                                                       long now) throws Exception {
        logger.info("searchStream.name={}, searchStream.key={}, eventType={} now={}",
                searchStream.getName(),
                searchStream.getModelKey(),
                eventType, now);

        if (eventType != ObjectType.SearchStreamMembershipProblemEvent &&
                eventType != ObjectType.EmptySearchStreamProblemEvent) {
            throw new RuntimeException("Unexpected event type in closeOpenProblemsOnSearchStream" +
                    " type=" + eventType);
        }

        ModelKey searchKey = new ModelKey(searchStream.getModelKey());
        int customerId = searchKey.getCustomerId();
        Reference searchStreamEntity = new Reference(searchKey, searchStream.getName());
        String guid = eventType == ObjectType.SearchStreamMembershipProblemEvent ? SearchStreamMembershipProblemEvent.getGUID(searchStreamEntity) :
                EmptySearchStreamProblemEvent.getGUID(searchStreamEntity);

        // Blocks on the async lookup; a null id means no problem of this type was ever created for
        // the stream.
        Long objectId = configStore.getObjectId(customerId, guid).get();

        if (objectId == null) {
            return;
        }

        ModelKey eventKey = new ModelKey(customerId, eventType.getNumber(), objectId);

        ConfigStoreUtils.delete(customerId, configStore, eventKey,
                BaseCoreEntity.PropertyName._canonical.name(), now, true);
    }

    /**
     * Closes both problem types in turn. If closing the membership problem throws, the
     * empty-stream problem is left as it is.
     */
    public static void closeOpenProblemsOnSearchStream(SearchStream searchStream, ConfigStore configStore, long now) throws Exception {
        logger.info("searchStream.name={}, searchStream.key={}, now={}",
                searchStream.getName(),
                searchStream.getModelKey(), now);

        closeOpenProblemsOnSearchStream(searchStream, configStore,
                ObjectType.SearchStreamMembershipProblemEvent, now);
        closeOpenProblemsOnSearchStream(searchStream, configStore,
                ObjectType.EmptySearchStreamProblemEvent, now);

    }

    /**
     * Clears the state of a stream that no longer has subscribers. If no _runtime value is stored,
     * it returns at once, so open problems are closed only when a runtime was present. Otherwise
     * it deletes the runtime and then closes both problem types, so a later resubscription starts
     * from no previous snapshot.
     */
    public static void processUnsubscribedSearchStream(SearchStream searchStream,
                                                       ConfigStore configStore,
                                                       long now) throws Exception {
        logger.info("searchStream.name={}, searchStream.key={}, now={}",
                searchStream.getName(),
                searchStream.getModelKey(), now);

        ModelKey searchKey = new ModelKey(searchStream.getModelKey());
        int customerId = searchKey.getCustomerId();

        SearchStreamRuntimeData oldData = ConfigStoreUtils.retrieveObjectAsync(configStore,
                searchKey,
                BaseCoreEntity.PropertyName._runtime.name(),
                SearchStreamRuntimeData.class,
                now).get();

        if (oldData == null) {
            // Nothing to do.
            return;
        }

        ConfigStoreUtils.delete(customerId, configStore, searchKey,
                BaseCoreEntity.PropertyName._runtime.name(), now, true);

        // Close up any open problems.
        closeOpenProblemsOnSearchStream(searchStream, configStore, now);
    }

    /**
     * Loads the previous runtime and delegates to the overload that takes it directly. It returns
     * before any store read when there are no subscriptions. Absent stored data is passed on as a
     * null old value with an old timestamp of 0.
     */
    public static void processSubscriptionsOnSearchStream(SearchStream searchStream,
                                                          SearchStreamRuntimeData newData,
                                                          ConfigStore configStore,
                                                          Collection<SubscriptionV2> subscriptions,
                                                          long now,
                                                          long newSuppressWindowInMS,
                                                          ChangeEventQueue changeEventQueue) throws Exception {
        logger.info("searchStream.name={}, searchStream.key={}, now={}," +
                        " subscriptions.count={}, newSuppressWindowInMS={}",
                searchStream.getName(),
                searchStream.getModelKey(), now,
                CollectionUtils.emptyIfNull(subscriptions).size(),
                newSuppressWindowInMS);

        ModelKey searchKey = new ModelKey(searchStream.getModelKey());

        if (NullOrEmpty.isTrue(subscriptions)) {
            // Nothing to do.
            return;
        }

        // Reads at now - 1 so that the runtime processSearchStreams has just stored at `now` is
        // not returned as the old snapshot.
        ConfigStore.ValueWithVersion<SearchStreamRuntimeData> oldData =
                ConfigStoreUtils.getWithVersion(configStore, searchKey,
                        BaseCoreEntity.PropertyName._runtime.name(), SearchStreamRuntimeData.class, now - 1).get();

        processSubscriptionsOnSearchStream(searchStream, newData, oldData != null ? oldData.value : null,
                configStore, subscriptions, now, oldData != null ? oldData.timestamp : 0L, changeEventQueue);
    }

    /*
    Removes references to event types emitted by this processor.
     */
    public static Set<Reference> removeMyEvents(Set<Reference> references) {
        HashSet<Reference> netReferences = new HashSet<>();

        for(Reference reference : CollectionUtils.emptyIfNull(references)) {
            Integer type = reference.getModelKey().getObjectType();
            if(myEventTypes.contains(type)) continue;
            netReferences.add(reference);
        }

        return netReferences;
    }

    /**
     * Compares old and new snapshots and writes events for each event type the subscriptions ask
     * for. Added and removed references come from getAddedRemoved, minus this processor's own
     * events. A membership change event is stored whenever either side is non-empty. The
     * membership problem is raised, updated or closed on the same condition. The empty-stream
     * problem follows transitions between empty and non-empty results. An event type no
     * subscription asks for has its open problem closed.
     */
    public static void processSubscriptionsOnSearchStream(SearchStream searchStream,
                                                          SearchStreamRuntimeData newData,
                                                          SearchStreamRuntimeData oldData,
                                                          ConfigStore configStore,
                                                          Collection<SubscriptionV2> subscriptions,
                                                          long now, long oldTimestamp,
                                                          ChangeEventQueue changeEventQueue) throws Exception {
        logger.info("searchStream.name={}, searchStream.key={}, now={}," +
                        " oldTimestamp={} subscriptions.count={}",
                searchStream.getName(),
                searchStream.getModelKey(), now, oldTimestamp,
                CollectionUtils.emptyIfNull(subscriptions).size());

        ModelKey searchKey = new ModelKey(searchStream.getModelKey());

        if(NullOrEmpty.isTrue(subscriptions)) {
            // Nothing to do.
            return;
        }

        int customerId = searchKey.getCustomerId();
        // Groups subscriptions by the event types they want; an empty map means no subscription
        // wants any event, so nothing is written or closed.
        Map<ObjectType, Set<SubscriptionV2>> eventTypeToSubscriptions = SubscriptionV2Manager.getEventTypes(subscriptions);
        if(NullOrEmpty.isTrue(eventTypeToSubscriptions)) {
            // Nothing to do.
            return;
        }

        Set<ObjectType> eventTypes = eventTypeToSubscriptions.keySet();

        Reference searchStreamEntity = new Reference(searchKey, searchStream.getName());

        // Process membership changes.
        Pair<Set<Reference>, Set<Reference>> changes = SearchStreamRuntimeData.getAddedRemoved(oldData, newData);

        logger.info("orig changes={}, eventTypes={}", changes, eventTypes);

        // Ignore events emitted by this processor.
        changes = Pair.of(removeMyEvents(changes.getLeft()), removeMyEvents(changes.getRight()));

        if (eventTypes.contains(ObjectType.SearchStreamMembershipChangeEvent)) {
            // Fire the membership change event, if something changed.
            // Pair: <addedReferences, removedReferences>
            if(NullOrEmpty.isFalse(changes.getLeft()) || NullOrEmpty.isFalse(changes.getRight())) {
                // A random UUID gives every change its own object id, so each change is stored as
                // a separate event rather than overwriting the last one.
                ModelKey eventKey = new ModelKey(customerId, ObjectType.SearchStreamMembershipChangeEvent.getNumber(),
                        configStore.getOrCreateObjectId(customerId, UUID.randomUUID().toString()).get());

                Set<Reference> newResults =
                        SearchStreamRuntimeData.getResultEntities(newData);

                Set<SubscriptionV2> subs = eventTypeToSubscriptions.get(ObjectType.SearchStreamMembershipChangeEvent);

                // Severity comes from whichever subscription the set's iterator yields first; the
                // references list carries every subscriber of this type.
                SearchStreamMembershipChangeEvent event =
                        SearchStreamMembershipChangeEvent.create(searchStreamEntity,
                                eventKey,
                                changes.getLeft(),
                                changes.getRight(),
                                CollectionUtils.emptyIfNull(newResults).size(),
                                SearchStreamProcessor.class.getName(),
                                now, oldTimestamp,
                                SubscriptionV2Manager.getReferences(subs),
                                subs.iterator().next().getSeverity());

                // Stored through the change-event utility without the admin-state check that the
                // problem events below go through.
                ChangeEventProcessorUtils.storeChanges(configStore, customerId, logger,
                        Collections.singletonList(event));
            }
        }

        if(eventTypes.contains(ObjectType.SearchStreamMembershipProblemEvent)) {
            // There is a problem if the membership changed.

            if(NullOrEmpty.isFalse(changes.getLeft()) || NullOrEmpty.isFalse(changes.getRight())) {
                // The GUID is derived from the stream reference, so repeated changes reuse one
                // object id and update a single open problem.
                ModelKey eventKey = new ModelKey(customerId,
                        ObjectType.SearchStreamMembershipProblemEvent.getNumber(),
                        configStore.getOrCreateObjectId(customerId,
                                SearchStreamMembershipProblemEvent.getGUID(searchStreamEntity)).get());

                Set<Reference> oldResults =
                        SearchStreamRuntimeData.getResultEntities(oldData);
                Set<Reference> newResults =
                        SearchStreamRuntimeData.getResultEntities(newData);

                // Results going from non-empty to empty close the problem instead of raising it; a
                // diff with no changes leaves any existing problem untouched.
                if(NullOrEmpty.isFalse(oldResults) && NullOrEmpty.isTrue(newResults)) {
                    // Everything was deleted.

                    ConfigStoreUtils.delete(customerId, configStore, eventKey,
                            BaseCoreEntity.PropertyName._canonical.name(), now, true);
                } else {
                    Set<SubscriptionV2> subs = eventTypeToSubscriptions.get(ObjectType.SearchStreamMembershipProblemEvent);

                    SearchStreamMembershipProblemEvent event =
                            SearchStreamMembershipProblemEvent.create(searchStreamEntity,
                                    eventKey,
                                    changes.getLeft(),
                                    changes.getRight(),
                                    CollectionUtils.emptyIfNull(newResults).size(),
                                    newResults,
                                    SearchStreamProcessor.class.getName(),
                                    now, oldTimestamp,
                                    SubscriptionV2Manager.getReferences(subs),
                                    subs.iterator().next().getSeverity());

                    // The event context supplies the admin state for this event type, which
                    // decides below whether the problem is persisted.
                    EventContext eventContext = EventStateManagerFactory.getInstance().getEventStateManager().getEventContext(customerId, event);

                    // Persist the event iff the state is enabled.
                    if (eventContext.getEventTypeState().getAdminState() == AdminState.ENABLED) {
                        ConfigStoreUtils.store(customerId, configStore, event,
                                BaseCoreEntity.PropertyName._canonical.name(), now, false, changeEventQueue);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Skipping store due to admin state on {}", event);
                        }
                    }
                }
            }
        } else {
            // No subscriber wants membership problems, so any problem still open for this stream
            // is closed.
            closeOpenProblemsOnSearchStream(searchStream, configStore,
                    ObjectType.SearchStreamMembershipProblemEvent, now);
        }

        // Process empty events.
        if(eventTypes.contains(ObjectType.EmptySearchStreamProblemEvent)) {
            // The object id is looked up or created before either branch, so the close and the
            // raise below both address the same per-stream problem object.
            ModelKey eventKey = new ModelKey(customerId,
                    ObjectType.EmptySearchStreamProblemEvent.getNumber(),
                    configStore.getOrCreateObjectId(customerId,
                            EmptySearchStreamProblemEvent.getGUID(searchStreamEntity)).get());

            Set<Reference> oldResults =
                    SearchStreamRuntimeData.getResultEntities(oldData);
            Set<Reference> newResults =
                    SearchStreamRuntimeData.getResultEntities(newData);

            // Results going from empty to non-empty close the empty-stream problem.
            if(NullOrEmpty.isTrue(oldResults) && NullOrEmpty.isFalse(newResults)) {
                ConfigStoreUtils.delete(customerId, configStore, eventKey,
                        BaseCoreEntity.PropertyName._canonical.name(), now, true);
            }

            // A problem is raised when results become empty, or when there was no previous
            // snapshot and the first run is empty. For example, oldData null with zero new results
            // raises it. A previous snapshot that was already empty, followed by empty results
            // again, writes nothing, so an existing problem stays open.
            if((NullOrEmpty.isFalse(oldResults) || oldData == null) && NullOrEmpty.isTrue(newResults)) {
                Set<SubscriptionV2> subs = eventTypeToSubscriptions.get(ObjectType.EmptySearchStreamProblemEvent);

                EmptySearchStreamProblemEvent event =
                        EmptySearchStreamProblemEvent.create(searchStreamEntity,
                                eventKey,
                                SearchStreamProcessor.class.getName(),
                                now, oldTimestamp,
                                SubscriptionV2Manager.getReferences(subs),
                                subs.iterator().next().getSeverity());

                EventContext eventContext = EventStateManagerFactory.getInstance().getEventStateManager().getEventContext(customerId, event);

                // Persist the event iff the state is enabled.
                if (eventContext.getEventTypeState().getAdminState() == AdminState.ENABLED) {
                    ConfigStoreUtils.store(customerId, configStore, event,
                            BaseCoreEntity.PropertyName._canonical.name(), now, false, changeEventQueue);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping store due to admin state on {}", event);
                    }
                }
            }
        } else {
            // No subscriber wants empty-stream problems, so any open one is closed.
            closeOpenProblemsOnSearchStream(searchStream, configStore,
                    ObjectType.EmptySearchStreamProblemEvent, now);
        }
    }

    /**
     * Processes every search stream of one customer at the given time. All subscriptions are
     * loaded once and matched against each stream in turn. Each stream is handled inside its own
     * try block, so a failure in one stream is logged and the loop moves on. Fetching the stream
     * definition sits outside that block, so a failure there ends the method and reaches the
     * caller.
     */
    public static void processSearchStreams(int customerId,
                                            ConfigStore configStore,
                                            MetricStore metricStore,
                                            ESClient esClient,
                                            DataModel dataModel,
                                            Schema schema,
                                            long now, long newSuppressWindowInMS,
                                            ChangeEventQueue changeEventQueue) throws Exception {
        logger.info("customerId={}, now={}, newSuppressWindowInMS={}", customerId,
                now, newSuppressWindowInMS);

        Iterable<ModelKey> subKeys =
                SubscriptionV2Manager.getAllSubscriptionKeys(customerId, configStore);

        Collection<String> subKeyStrs = ModelKey.toKeyStr(subKeys);

        Collection<SubscriptionV2> allSubscriptions =
                SubscriptionV2Manager.getSubscriptions(subKeyStrs, configStore);

        // This loader is shared by every stream's Runner; each parser below builds a loader of its
        // own.
        QueryResultLoader queryResultLoader =
                new QueryResultLoader(esClient, metricStore, configStore, dataModel, schema);

        Iterable<ModelKey> keys = SubscriptionV2Manager.getAllSearchStreamKeys(customerId, configStore);

        for (ModelKey key : CollectionUtils.emptyIfNull(keys)) {
            SearchStream searchStream = (SearchStream)SubscriptionV2Manager.getSubscription(configStore,
                    key, SearchStream.newBuilder());

            logger.info("key={}, searchStream={}", key, searchStream);

            try {
                Collection<SubscriptionV2> netSubscriptions = getSearchSubscriptions(searchStream, allSubscriptions);

                if (NullOrEmpty.isTrue(netSubscriptions)) {
                    logger.info("No subscriptions on searchStream: key={}, searchStream={}",
                            key, searchStream);

                    try {
                        // Called only for streams with no matching subscribers, to remove their
                        // stored runtime and problems.
                        processUnsubscribedSearchStream(searchStream, configStore, now);
                    } catch (Exception e) {
                        logger.error("Exception in processUnsubscribedSearchStream.", e);
                        // The rethrown exception is caught by the enclosing catch below, so it is
                        // logged again and the loop continues with the next stream.
                        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                        throw new RuntimeException(e);
                    }

                    continue;
                }

                logger.info("subscriptions.count={}", netSubscriptions.size());

                // Queries are evaluated as of `now` in UTC, with facets and implicit sorting
                // turned off, since only the doc ids are used.
                QueryContext queryContext = QueryContext.create(now, DateTimeZone.UTC);
                queryContext.setIncludeFacets(false);
                queryContext.setDisableImplicitSort(true);

                QueryParser parser = new QueryParser(searchStream.getSearch(),
                        dataModel,
                        new QueryResultLoader(esClient, metricStore, configStore, dataModel, schema),
                        queryContext);

                QuerySemantics querySemantics = parser.interpret();

                // An unparseable stream is skipped without storing a runtime or emitting events,
                // so its previous snapshot stays in the store.
                if (querySemantics == null) {
                    logger.error("Could not parse searchStream={}", searchStream);
                    continue;
                }

                queryContext.setMaxHitsFetchMk(Integer.valueOf(MAX_HITS_PER_SHARD));
                queryContext.setMaxHitsNoMkPerShard(Integer.valueOf(MAX_HITS_PER_SHARD));

                Runner runner = new Runner(customerId, esClient, metricStore, configStore,
                        dataModel, schema, queryResultLoader, querySemantics, 0, MAX_RESULT_COUNT,
                        null, queryContext);

                // Blocks until the query completes; only the doc ids are taken from the result.
                DocIds docs = runner.execute().get().getDocIds();
                logger.info("docs={}", docs);

                SearchStreamRuntimeData runtimeData = getSearchResultRuntime(searchStream, docs);
                // The new runtime is stored before the diff, and
                // processSubscriptionsOnSearchStream reads the earlier version at now - 1 to
                // compare against it.
                ConfigStoreUtils.store(customerId, configStore, runtimeData,
                        BaseCoreEntity.PropertyName._runtime.name(), now, false, changeEventQueue);
                processSubscriptionsOnSearchStream(searchStream, runtimeData, configStore, netSubscriptions,
                        now, newSuppressWindowInMS, changeEventQueue);
            } catch (Exception e) {
                logger.error("Exception in computing search stream data. SearchStream=" + searchStream.toString(), e);
            }
        }
    }

    /**
     * Uses one timestamp for all customers, so every stream in a run is evaluated and stored at
     * the same `now`. Customer id 0 is skipped. An exception thrown by processSearchStreams stops
     * the run for the remaining customers. Events are written to the store rather than returned,
     * so the result is always absent.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        logger.info("Processing search streams across customers now={}", now);
        for (Integer customerId : CollectionUtils.emptyIfNull(configStore.getCustomerStore().listCustomers().get())) {
            if(customerId == 0) {
                continue;
            }
            processSearchStreams(customerId, configStore, metricStore,
                    esClient, dataModel, schema, now, newSuppressWindowInMS, changeEventQueue);
        }

        return Optional.absent();
    }
}
