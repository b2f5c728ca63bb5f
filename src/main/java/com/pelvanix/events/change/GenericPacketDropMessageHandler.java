/*
 * Routes threshold-exceeded messages to subclass open and close handlers according to the message
 * action, and gives subclasses helpers for building packet-drop events and running queries.
 * doProcess logs the message, turns its action into an EventAction and calls handleOpen or
 * handleClose. The two createPacketDropEvent overloads form a chain: the observed-value overload
 * builds the message text and delegates to the message overload. That overload fills the shared
 * event fields through updateBaseEventFields and then sets the packet-drop fields. query builds a
 * program-sourced query over the config and in-memory metric stores and waits for the resulting
 * document ids.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.PacketDropEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.query.runner.Runner;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;

import java.util.Collection;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler is invoked upon any metric that has exceeded its threshold.
 * Implementing classes should implement handleOpen and handleClose for the open and close actions of the message.
 *
 */
public abstract class GenericPacketDropMessageHandler implements IThresholdExceededEventMessageHandler {

    /**
     * Created from getClass(), not from this class literal, so log lines carry the concrete
     * subclass name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * An instance constant that is read only through getNamespace, which subclasses can override
     * to store events elsewhere.
     */
    protected final String NAMESPACE = "default";

    /**
     * In the shown code this is used only in the doProcess log line, so a null value fails there
     * at name().
     */
    protected final ObjectType eventType;

    protected final String anchorEntityType;

    /**
     * Neither argument is checked here.
     */
    public GenericPacketDropMessageHandler(final ObjectType eventType, final String anchorEntityType) {
        this.eventType = eventType;
        this.anchorEntityType = anchorEntityType;
    }

    /**
     * Calls the handlers for open and close based on the event's action
     *
     * @param thresholdExceededEventMessage
     * @param configStore
     * @param timestamp
     */
    @Override
    public void doProcess(final ThresholdExceededEventMessage thresholdExceededEventMessage,
                          final ConfigStore configStore, final long timestamp) throws Exception {
        logger.info("Processing {} Message for {} - {}", eventType.name(), anchorEntityType, thresholdExceededEventMessage.getAnchorEntityMk());
        // The action goes through its number to become an EventAction constant, and that constant
        // picks the handler.
        switch (ThresholdExceededEventMessage.EventAction.valueOf(thresholdExceededEventMessage.getAction().getNumber())) {
            case OPEN:
                handleOpen(thresholdExceededEventMessage, configStore, timestamp);
                break;
            case CLOSE:
                handleClose(thresholdExceededEventMessage, configStore, timestamp);
                break;
            default:
                // Carries the action name and the anchor key so an unexpected action can be traced
                // to its entity.
                final String msg = String.format("Invalid Event Action Received %s in ThresholdExceededEventMessage for anchorEntity %s", thresholdExceededEventMessage.getAction().name(), thresholdExceededEventMessage.getAnchorEntityMk());
                throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Receives exactly the arguments passed to doProcess for an OPEN action.
     */
    protected abstract void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage,
                                       ConfigStore configStore, long timestamp) throws Exception;

    /**
     * Receives exactly the arguments passed to doProcess for a CLOSE action.
     */
    protected abstract void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage,
                                        ConfigStore configStore, long timestamp) throws Exception;

    /**
     * Returns the given open events unchanged and ignores currentTime, so every event handed to it
     * is selected for closing.
     */
    protected final EventManager.CloseStrategy strategy = new EventManager.CloseStrategy() {
        @Override
        public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
            return openEvents;
        }
    };

    /**
     * Joins the entity key and the numeric event type with an underscore, so key "abc" with type 7
     * gives "abc_7".
     */
    protected String makeBookmarkKey(final ModelKey entity, final int evtObjectType) {
        return String.format("%s_%d", entity.getKey(), evtObjectType);
    }

    /**
     * Namespace to be used while storing events in the event store
     *
     * @return
     */
    protected String getNamespace() {
        return this.NAMESPACE;
    }

    /**
     * Sets the common BaseEvent fields. The event type is always PROBLEM, while the passed object
     * type becomes both the entity type and the only subtype.
     */
    protected final void updateBaseEventFields(final BaseEvent event,
                                               final Set<Reference> relatedEntities,
                                               final Set<Reference> anchorEntities,
                                               final String msg,
                                               final ObjectType eventObjectType,
                                               final long ts) {
        // The guid uses the first anchor the iterator yields, so key "k1" with type T gives
        // "Event_k1_T". An empty anchor set throws NoSuchElementException, and with several
        // anchors in a hash set the chosen one is not fixed.
        String guid = String.format("Event_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(), eventObjectType.name());
        event.setObjectGuid(guid);
        event.setMessage(msg);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        // This default source id is the subclass name, and createPacketDropEvent replaces it with
        // its sourceId argument.
        event.setSourceId(this.getClass().getSimpleName());
        event.setTimestampInMs(ts);
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(new ObjectType[]{eventObjectType});
    }

    /**
     * Scales, rounds and scales back: 3.14159 with places 2 gives trimmer 100, round(314.159) is
     * 314, and 314 / 100.0 is 3.14. Math.round clamps at the long range, so very large products
     * saturate.
     */
    protected double trimDecimal(final double x, final int places) {
        double trimmer = Math.pow(10, places);
        return Math.round(x * trimmer) / trimmer;
    }

    /**
     * Generic packet drop event template with a message built from the observed value
     *
     * @param modelKey
     * @param anchorEntityName
     * @param metricName
     * @param observed
     * @param threshold
     * @param timestamp
     * @param sourceId
     * @param eventObjectType
     * @return
     */
    protected PacketDropEvent createPacketDropEvent(final ModelKey modelKey,
                                                    final String anchorEntityName,
                                                    final Reference entityManager,
                                                    final String metricName,
                                                    final double observed,
                                                    final double threshold,
                                                    final long timestamp,
                                                    final String sourceId,
                                                    final ObjectType eventObjectType) {
        // %f prints observed and threshold untrimmed with six decimals, while the stored observed
        // value is trimmed to two places below.
        final String msg = String.format("Threshold for metric %s for %s measures=%f, exceeds threshold=%f", metricName, anchorEntityName, observed, threshold);
        PacketDropEvent event = createPacketDropEvent(modelKey, anchorEntityName, entityManager, metricName, threshold, timestamp, sourceId, eventObjectType, msg);
        // Observed is set only by this overload, so events built directly from a message carry no
        // observed value.
        event.setObserved(trimDecimal(observed, 2));
        return event;
    }

    /**
     * Generic packet drop event template with the given message
     *
     * @param modelKey
     * @param anchorEntityName
     * @param metricName
     * @param threshold
     * @param timestamp
     * @param sourceId
     * @param eventObjectType
     * @param msg
     * @return
     */
    protected PacketDropEvent createPacketDropEvent(final ModelKey modelKey,
                                                    final String anchorEntityName,
                                                    final Reference entityManager,
                                                    final String metricName,
                                                    final double threshold,
                                                    final long timestamp,
                                                    final String sourceId,
                                                    final ObjectType eventObjectType,
                                                    final String msg) {
        // One Reference serves as the related entity, the anchor entity and the network interface.
        PacketDropEvent event = new PacketDropEvent(eventObjectType);
        final Reference objRef = new Reference(modelKey, anchorEntityName);
        updateBaseEventFields(
                event,
                Sets.newHashSet(objRef),
                Sets.newHashSet(objRef),
                msg,
                eventObjectType,
                timestamp
        );
        // The threshold is stored rounded to two decimal places, so 0.456 becomes 0.46.
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);
        event.setNetworkInterface(objRef);
        // Must follow updateBaseEventFields, which set the source id to the class name, so that
        // the caller's sourceId takes its place.
        event.setSourceId(sourceId);
        event.setManager(entityManager);
        return event;
    }

    /**
     * Util method to execute query and return the results
     *
     * @param input
     * @param extraFilters
     * @param timestamp
     * @param custId
     * @param configStore
     * @return
     * @throws Exception
     */
    protected DocIds query(final String input, final String extraFilters, long timestamp, int custId, final ConfigStore configStore)
            throws Exception {
        // Every call obtains the policy manager, client, data model and metric store again; no
        // state is kept between queries.
        final PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
        final ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(configStore);
        final DataModel dataModel = DataModelFactory.createFromResources();
        final MetricStore metricStore = MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, policyManager);
        // Create the query context
        final QueryContext context = QueryContext.create(timestamp, DateTimeZone.UTC);
        // The context asks for model keys only, with no facets and no implicit sort, so callers
        // should not depend on the order of the ids.
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeFacets(false);
        context.setIncludeModelKeyOnly(true);
        context.setDisableImplicitSort(true);

        // Create the QueryParser
        final QueryParser parser = new QueryParser(
                input,
                dataModel,
                new QueryResultLoader(esClient, metricStore, configStore, dataModel, StoreProgramLibrary.schema),
                context);

        // Extra filters are applied only when the string is non-null and non-empty.
        if (NullOrEmpty.isFalse(extraFilters)) parser.setExtraFilters(extraFilters);
        QuerySemantics qs = parser.interpret();
        // A null interpretation stops here with a NullPointerException before anything runs.
        Preconditions.checkNotNull(qs);

        Runner runner = new Runner(custId, esClient, metricStore, configStore, dataModel, StoreProgramLibrary.schema, null, qs, null, context);
        // get() blocks the calling thread until the query run completes, and any failure from the
        // run comes out of this call.
        return Runner.toDocIdsFuture(runner.execute()).get();
    }
}
