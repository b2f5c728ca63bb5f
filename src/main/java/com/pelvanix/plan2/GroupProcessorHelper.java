/*
 * Runs one flow search and feeds its results through a GroupProcessor. callGroupProcessor gets
 * flow request ids from the search and, when a MetricsHelper is present, fetches a byte metric per
 * id. It then builds and initialises the processor, has the flow store process the ids, calls
 * finish and returns the processor. Progress sub-tasks and tracker sections mark each stage.
 * getRequests also stores the key of the search result in a field that getFlowSearchQueryDocId
 * returns, so that value reflects the latest call on this instance.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.koloboke.collect.set.hash.HashLongSet;
import com.koloboke.collect.set.hash.HashLongSets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.criteria.GroupCriteria;
import com.pelvanix.plan2.topology.ResourceNotAvailableException;
import com.pelvanix.plan2.topology.TooManyElementsException;
import com.pelvanix.progress.ProgressConstants;
import com.pelvanix.progress.ProgressManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.sharding.LogicalShard;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.flowstore.FlowStore;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

public class GroupProcessorHelper {

    private final TimeTracker tracker;
    private final Logger logger;
    private final ResourceManager resourceManager;
    private final FlowStore flowStore;
    private final SearchUtils searchUtils;
    private final MetricsHelper metricsHelper;
    private final Set<Integer> shards;
    /**
     * Overwritten by each getRequests call; null until the first search runs.
     */
    private String flowSearchQueryDocId;

    public GroupProcessorHelper(TimeTracker tracker,
                                Logger logger,
                                ResourceManager resourceManager,
                                FlowStore flowStore,
                                SearchUtils searchUtils,
                                MetricsHelper metricsHelper,
                                Set<Integer> shards) {
        this.tracker = tracker;
        this.logger = logger;
        this.resourceManager = resourceManager;
        this.flowStore = flowStore;
        this.searchUtils = searchUtils;
        this.metricsHelper = metricsHelper;
        this.shards = shards;
    }

    /**
     * The context asks only for model keys, without facets or implicit sort, and asks for the
     * results to be stored; the search future is waited on with get.
     */
    private long [] getRequests(String search, SearchUtils searchUtils, int cid) throws Exception {
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        context.setStoreQueryResults(true);
        // With a shard set, the search is limited to the Elasticsearch shards that LogicalShard
        // maps those shards to, given the shard count for cid.
        if (shards != null) {
            Set<Integer> esShards = LogicalShard.getEsShards(shards, resourceManager.getEsClient().getNumShards(cid));
            context.setEsShards(esShards);
        }
        SearchUtils.QueryResult searchResult = searchUtils.runSearch(cid, search, null, context).get();
        // Without a result context, falls back to a key built from cid, the workload-scope type
        // and id 0.
        if (searchResult.queryResultContext != null) {
            flowSearchQueryDocId = searchResult.queryResultContext.getModelKey();
        } else {
            flowSearchQueryDocId = ModelKey.createKey(cid, ObjectType.WORKLOAD_SCOPE_VALUE, 0L);
        }
        return FlowProviderViaQuery.convert(searchResult.getDocIds());
    }

    public GroupProcessor callGroupProcessor(List<GroupCriteria> groupCriteria,
                                             Set<String> childGroups,
                                             String search,
                                             Query.TimeClause queryTime,
                                             GroupProcessor.Settings settings,
                                             Predicate<Set<Object>> othersPredicate,
                                             int cid,
                                             String progressRequestId,
                                             Set<ObjectType> objectsForFlowProps) {

        tracker.start("get_flow_requests");

        ProgressManager.registerSubTask(progressRequestId,
                ProgressConstants.Tasks.FETCH_FLOW_REQUESTS, I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS,
                        "progress.message.FETCHING_FLOW_REQUESTS"), 15D, 50D, ProgressStatus.IN_PROGRESS);

        long [] requests;
        try {
            requests = getRequests(search, searchUtils, cid);
        } catch (Exception e) {
            // Only the message is logged; the unchecked rethrow ends the call before any
            // processing.
            logger.error("Error getting request for search {}, Exception: {}", search, e.getMessage());
            throw new RuntimeException(e);
        }

        // The count is half the array length, meaning two longs per document; for example, 10
        // longs are logged as 5 docs.
        logger.info("Search {} Fetched {} docs - proceeding to processing ", search, requests.length / 2);

        ProgressManager.updateSubTaskProgress(progressRequestId,
                ProgressConstants.Tasks.FETCH_FLOW_REQUESTS,
                I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS,
                        "progress.message.PROCEED_FLOWS_PROCESSING"), 100D, ProgressStatus.FINISHED);

        tracker.stop("get_flow_requests");

        ProgressManager.registerSubTask(progressRequestId, ProgressConstants.Tasks.PROCESS_FLOWS,
                I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.PROCEED_FLOWS_PROCESSING"), 75D, 0D, ProgressStatus.IN_PROGRESS);
        // Processing progress uses the same half-length document count as its total.
        ProgressManager.updateSubTaskProgress(progressRequestId, ProgressConstants.Tasks.PROCESS_FLOWS,
                I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.PROCEED_FLOWS_PROCESSING"), 0D,
                requests.length / 2D, ProgressStatus.IN_PROGRESS);

        // Immutable set of the request longs with duplicates collapsed; it is the key set for the
        // metric fetch.
        HashLongSet allKeys = HashLongSets.newImmutableSet(requests);
        logger.info("ALL Flow oids for metric fetch: " + allKeys.size());
        Long2DoubleMap allMetrics = null;
        // Metrics are optional: with no MetricsHelper, or if the fetch throws, allMetrics stays
        // null, the error is only logged and processing goes on.
        if (metricsHelper != null) {
            try {
                allMetrics = getAllMetrics(cid, queryTime, allKeys);
            } catch (Exception e) {
                logger.error("Error while getting metrics.", e);
            }
            // An empty result is only logged and is still passed on.
            if (NullOrEmpty.isTrue(allMetrics)) {
                logger.error("Null Or Empty Metric Fetch");
            }
        }

        // The processor receives the metrics map, which may be null.
        GroupProcessor processor = new GroupProcessor(groupCriteria,
                                       resourceManager,
                                       settings,
                                       Collections.emptySet(),
                                       childGroups,
                                       othersPredicate,
                                       allMetrics);

        tracker.start("processor_init");

        // Called before the processor goes to processFlows; finish is called only after
        // processFlows returns.
        processor.init(cid, queryTime, null);

        tracker.stop("processor_init");

        // A null flow store is caught here as a NullPointerException, after the search and metric
        // fetch have already run.
        Preconditions.checkNotNull(flowStore, "flow store");

        tracker.start("flow_store");

        FlowStore.RequestSummary summary;
        try {
            summary = flowStore.processFlows(cid, requests, processor, null,
                    -1,
                    objectsForFlowProps,
                    progressRequestId);
        } catch (TooManyElementsException | FlowStore.FlowStoreCacheNotInitialisedException
                | ResourceNotAvailableException elementException) {
            // These three exception types are rethrown unchanged, while any other failure is
            // logged and wrapped in RuntimeException.
            throw elementException;
        } catch (Exception e) {
            logger.error("Error while processing flows in flow store.", e);
            throw new RuntimeException(e);
        }

        ProgressManager.updateSubTaskProgress(progressRequestId, ProgressConstants.Tasks.PROCESS_FLOWS,
                I18nUtil.getMessage(I18nComponent.PROGRESS_MSGS, "progress.message.FLOWS_PROCESSING_COMPLETED"),
                requests.length / 2D, requests.length / 2D, ProgressStatus.FINISHED);

        tracker.stop("flow_store");

        logger.info("Flow processing summary {}", summary);

        tracker.start("group_processor_finish");

        // The finished processor is the method's result.
        processor.finish();

        tracker.stop("group_processor_finish");

        return processor;
    }

    /**
     * Queries the named metric for every key over the query time range and returns a map from key
     * to value.
     */
    private Long2DoubleMap getAllMetrics(int cid, Query.TimeClause queryTime, HashLongSet allKeys) throws Exception {
        tracker.start("metrics_fetch");
        Long2DoubleMap allMetrics = new Long2DoubleOpenHashMap();
        // The -1 default applies only to this empty map. When the query runs, its returned map
        // replaces this one and keeps whatever default it carries.
        allMetrics.defaultReturnValue(-1);
        String metricName = "flow.totalBytes.delta.summation.bytes";
        // skip the metrics query for an empty key set
        if (allKeys.size() != 0) {
            allMetrics = metricsHelper.query(cid,
                    ObjectType.FLOW_INFO_VALUE,
                    allKeys,
                    metricName,
                    null, null, new TimeSeriesFilter(queryTime.getLowerBound(), queryTime.getUpperBound()))
                    .get();
         }
        // The bounds are logged even when the query was skipped.
        logger.info("Compose applet metrics lower {}, upper {}", queryTime.getLowerBound(), queryTime.getUpperBound());
        tracker.stop("metrics_fetch");
        logger.info("Count of metrics found: {}", allMetrics.size());
        return allMetrics;
    }

    /**
     * Returns the key set by the latest getRequests call, or null if no search has run yet.
     */
    public String getFlowSearchQueryDocId() {
        return flowSearchQueryDocId;
    }
}
