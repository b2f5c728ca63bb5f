/*
 * Computes "top talkers" over flow records as a distributed compute-grid task split into per-shard
 * jobs and a final combine step. In process, each shard job inflates the requested item count and
 * then runs getQueryResult. That method searches the shard's flows, loads three metrics per flow
 * with getMetricMap, aggregates them by group key through a TopTalkersQueryProcessor, and keeps
 * the top groups per metric with getTopK. It also attaches a theta sketch of group keys. combine
 * then merges the per-shard lists by key, cuts each metric back to the requested count and unions
 * the shard sketches to estimate the number of distinct groups.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.koloboke.collect.LongIterator;
import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.TooManyGroupsException;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.ByteArraySerDe;
import com.pelvanix.common.ProtoSerDe;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.computegrid.ComputeTask;
import com.pelvanix.components.computegrid.ComputeTaskSession;
import com.pelvanix.components.computegrid.JobContext;
import com.pelvanix.components.computegrid.MessageUtil;
import com.pelvanix.components.computegrid.PercentageProgressManager;
import com.pelvanix.components.computegrid.TaskOutput;
import com.pelvanix.computegrid.task.TopTalkersJobInput;
import com.pelvanix.computegrid.task.TopTalkersJobOutput;
import com.pelvanix.datacontracts.analytics.toptalkers.TopTalkersRequest;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.metricseval.HeapBasedSorter;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.topology.ResourceNotAvailableException;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.sharding.LogicalShard;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.flowstore.FlowStore;

import edu.emory.mathcs.backport.java.util.Collections;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.datasketches.memory.Memory;
import org.apache.datasketches.theta.SetOperation;
import org.apache.datasketches.theta.Sketches;
import org.apache.datasketches.theta.Union;
import org.apache.datasketches.theta.UpdateSketch;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold the data model, resource manager, search helper and flow store built in the
 * constructor. The sorting thread pool is static, so all instances share it.
 */
public class DistributedTopTalkersTask implements ComputeTask<TopTalkersJobInput, TopTalkersJobOutput, TopTalkersTaskOutput, Double> {
    private static final Logger logger = LoggerFactory.getLogger(DistributedTopTalkersTask.class);
    private final DataModel dataModel;
    private final ResourceManager resourceManager;
    private final SearchUtils searchUtils;
    private final FlowStore flowStore;
    /**
     * Shared fixed-size pool on which getTopK runs one sorting task per metric. Concurrent
     * requests compete for the same threads.
     */
    private static final ListeningExecutorService pool = PelvanixExecutors.instance().getFixedSizeExecutor("top-talker-program-exec");

    /**
     * A shard ranks groups only on its own partial totals, so it returns more than asked. For
     * example, a request for 800 items fetches 1600 per shard, which makes it less likely that a
     * group ranked high overall is cut off locally.
     */
    private static final int RESULT_COUNT_MULTIPLIER = 2;
    /**
     * Floor on the per-shard fetch count: a request for 10 items still fetches max(20, 1000) =
     * 1000 per shard.
     */
    private static final int MIN_RESULT_FETCH_COUNT = 1_000;

    public DistributedTopTalkersTask() {
        try {
            // Any failure while loading the data model is rethrown unchecked, so a task that
            // cannot build its model is never constructed.
            dataModel = DataModelFactory.createFromResources();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.resourceManager = FunctionLibraryQueryParams.getResourceManager();
        resourceManager.getMetricStore();
        // The search helper is built from the same resource manager's schema, config store, metric
        // store and search client that getMetricMap and getFlowObjIds use later.
        this.searchUtils = new SearchUtils(dataModel, resourceManager.getSchema(), resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(), false);
        this.flowStore = FunctionLibraryQueryParams.getFlowStore();
    }

    /**
     * Runs on one worker for the shards listed in the job context and returns the serialized shard
     * result wrapped with the job id.
     */
    @Override
    public TaskOutput<TopTalkersJobOutput> process(TopTalkersJobInput input, JobContext ctx) {
        TopTalkersRequest request = MessageUtil.deserializeBytes(input.getRequestPayload(), TopTalkersRequest.class);

        // pick extra entries from each shard to compensate
        int maxFetchCount = request.getMaxItemCount() < 0 ? request.getMaxItemCount() : Math.max(request.getMaxItemCount() * RESULT_COUNT_MULTIPLIER, MIN_RESULT_FETCH_COUNT);
        request.setMaxItemCount(maxFetchCount);

        Set<Integer> shards = new HashSet<>();
        // With no shard ids in the context, an empty set is passed on, and getFlowObjIds maps it
        // to search shards through LogicalShard.
        if (ctx.getShardIdCount() > 0) {
            shards.addAll(ctx.getShardIdList());
        }
        return new TaskOutput<>(getQueryResult(request, shards), new TimeTracker(), ctx.getJobId());
    }


    /**
     * Stops at the first shard output that carries an exception and returns it, discarding every
     * other shard's result. Empty shard maps are skipped, and so are their sketches.
     */
    @Override
    public TopTalkersTaskOutput combine(TopTalkersJobInput processInput, List<TopTalkersJobOutput> executionOutput, ComputeTaskSession<Double> progressManager) {
        List<Map<String, List<TopTalkersFinalResult>>> output = new ArrayList<>();
        Union union = SetOperation.builder().buildUnion();

        for (TopTalkersJobOutput processOutput : executionOutput) {
            if (processOutput.hasException()) {
                return new TopTalkersTaskOutput(processOutput.getException());
            }
            // Each shard payload maps a metric name to that shard's sorted top list, as produced
            // by getTopK.
            Map<String, List<TopTalkersFinalResult>> result = MessageUtil.deserializeBytes(processOutput.getResponsePayload(), Map.class);

            if (result.isEmpty()) {
                continue;
            }
            output.add(result);
            // The shard sketch is wrapped over a copy of its bytes and folded into the union. The
            // union's estimate later becomes the distinct-group count of the whole task.
            union.update(Sketches.wrapSketch(Memory.wrap(processOutput.getSketch().toByteArray())));
        }

        Map<String, List<TopTalkersFinalResult>> mergedOutput = new HashMap<>();
        // The merged metric names are the helper's metric list plus the synthetic "flow Count"
        // column, which matches the keys getTopK writes.
        List<String> finalMetricNames = Lists.newArrayList(DistributedTopTalkersQueryHelper.metrics);
        finalMetricNames.add("flow Count");
        TopTalkersRequest request = MessageUtil.deserializeBytes(processInput.getRequestPayload(), TopTalkersRequest.class);

        // The limit comes from the request decoded from the job input, not from the inflated count
        // that process sets on its own decoded request.
        int totalResultsNeeded = request.getMaxItemCount();
        // merge the final results
        for (String finalMetricName : finalMetricNames) {
            List<List<TopTalkersFinalResult>> results = new ArrayList<>();
            for (Map<String, List<TopTalkersFinalResult>> metricsToResultMap : output) {
                results.add(metricsToResultMap.get(finalMetricName));
            }
            // merge the result for this metrics from all shards
            Collection<TopTalkersFinalResult> finalResult = merge(results);

            // if individual shards did not find any results, output has atleast one entry e.g. {"bytes count" : []} and finalResult will be empty collection
            if (finalResult.isEmpty()) {
                // If any one metric merges to nothing, the whole task reports "No flows found"
                // with an OK status instead of an error, and the other metrics' results are
                // dropped.
                TopTalkersJobOutput.QueryException emptyOutput = TopTalkersJobOutput.QueryException.newBuilder()
                        .setMessage("No flows found")
                        .setStatus(QueryException.Status.OK.name())
                        .build();
                return new TopTalkersTaskOutput(emptyOutput);
            }

            // get the topK from the merged output
            int topK = totalResultsNeeded < 0 ? finalResult.size(): Math.min(totalResultsNeeded, finalResult.size());
            List<TopTalkersFinalResult> finalTopKResult = topK(finalResult, finalMetricName, topK);
            mergedOutput.put(finalMetricName, finalTopKResult);
        }

        // The union estimate is a double and is truncated to a long group count.
        return new TopTalkersTaskOutput(mergedOutput, (long)union.getResult().getEstimate());
    }

    public DistributedTaskProgressManager<Double> getProgressManager() {
        return new PercentageProgressManager();
    }

    @Override
    public Double getJobProgress() {
        // Always reports zero; progress is not tracked per job here.
        return 0.0;
    }

    // merges results that share the same key
    static Collection<TopTalkersFinalResult> merge(List<List<TopTalkersFinalResult>> results) {
        Map<AggregatesKey, TopTalkersFinalResult> map = new HashMap<>();

        for (List<TopTalkersFinalResult> resultList : results) {
            for (TopTalkersFinalResult newResult : resultList) {
                map.merge(newResult.getKey(), newResult, TopTalkersFinalResult::merge);
            }
        }
        return map.values();
    }

    /*
     get top K of the given results for a given metric column name
     */
    static List<TopTalkersFinalResult> topK(Collection<TopTalkersFinalResult> aggregates, String metricName, int topK) {
        List<TopTalkersFinalResult> result = new ArrayList<>();
        SortSpec.Dir sortDir = SortSpec.Dir.DESC;
        Comparator<TopTalkersFinalResult> comparator = getTopTalkersComparator(metricName);
        final HeapBasedSorter<TopTalkersFinalResult> sorter = new HeapBasedSorter<>(topK, sortDir, comparator);
        for (TopTalkersFinalResult res : aggregates) {
            sorter.add(res);
        }
        Iterables.addAll(result, sorter);
        return result;
    }


    public ByteArraySerDe<TopTalkersJobInput> getInputSerDe() {
        return new ProtoSerDe<>(TopTalkersJobInput.class);
    }

    public ByteArraySerDe<TopTalkersJobOutput> getOutputSerDe() {
        return new ProtoSerDe<>(TopTalkersJobOutput.class);
    }


    /**
     * Any failure is turned into an empty output that carries a status: query errors keep their
     * own status and parameters, too many groups becomes TOO_MANY_RESULTS_AGG with a localized
     * message, and cache or resource failures get their own statuses. Anything else becomes
     * CATCHALL_ERROR. The finally block logs elapsed and per-stage times on every path.
     */
    public TopTalkersJobOutput getQueryResult(TopTalkersRequest topTalkersRequest, Set<Integer> shards) {

        TimeTracker tracker = new TimeTracker();
        Stopwatch stopwatch = Stopwatch.createStarted();
        tracker.start("total");

        final int customerId = topTalkersRequest.getCustomerId();
        final long startTs = topTalkersRequest.getStart();
        final long endTs = topTalkersRequest.getEnd();

        try {
            tracker.start("search_flow");
            // The result holds doc ids as pairs, and getMetricMap reads only the even positions as
            // flow object ids.
            long[] flowDocIds = getFlowObjIds(topTalkersRequest, customerId, shards);
            tracker.stop("search_flow");

            // No matching flows gives a payload with an empty map and no sketch, which combine
            // skips.
            if (NullOrEmpty.isTrue(flowDocIds)) {
                logger.info("Empty flows list");
                return TopTalkersJobOutput.newBuilder().setResponsePayload(MessageUtil.serializeBytes(Collections.emptyMap()))
                        .build();
            }

            tracker.start("flow_metric");
            Long2ObjectMap<double[]> flowObjIdToMetrics = getMetricMap(flowDocIds, startTs, endTs, customerId);
            tracker.stop("flow_metric");

            tracker.start("processor_create");
            // The processor receives the customer's group limit, the group-by properties, the
            // per-flow metric arrays, the allowed group keys and the filter operation. It fills
            // its aggregates as flowStore.processFlows streams the flows through it.
            TopTalkersQueryProcessor processor = new TopTalkersQueryProcessor(getSettings(customerId), topTalkersRequest.getGroupByProperties(),
                    flowObjIdToMetrics, topTalkersRequest.getAllowedGroupMks(), topTalkersRequest.getFilterOp());
            tracker.stop("processor_create");

            tracker.start("process_flow_metrics");
            FlowStore.RequestSummary summary = flowStore.processFlows(customerId, flowDocIds, processor, null, -1L);
            logger.info("Flow processing summary {}", summary);
            Object2ObjectMap<AggregatesKey, AggregatesBucket> aggregates = processor.getAggregates();
            tracker.stop("process_flow_metrics");
            // Flows that matched the search but produced no groups still count as a successful,
            // empty result.
            if (NullOrEmpty.isTrue(aggregates)) {
                logger.info("Empty group by metric aggregate. returning ");
                return TopTalkersUtils.getEmptyOutput(QueryException.Status.OK, "Empty Group by metric aggregate", null);
            }

            tracker.start("get_top_k");
            Map<String, List<TopTalkersFinalResult>> sortedResults = getTopK(aggregates, topTalkersRequest.getMaxItemCount());
            tracker.stop("get_top_k");

            // One union gathers the sketch of every result across all metric lists, so the shard
            // sketch covers the group keys counted in processInBatch.
            Union union = SetOperation.builder().buildUnion();
            for (List<TopTalkersFinalResult> topkResult: sortedResults.values()) {
                for (TopTalkersFinalResult result: topkResult) {
                    union.update(result.sketch);
                }
            }

            return TopTalkersJobOutput.newBuilder().setResponsePayload(MessageUtil.serializeBytes(sortedResults))
                    .setSketch(ByteString.copyFrom(union.getResult().toByteArray())).build();

        } catch (QueryException e) {
            return TopTalkersUtils.getEmptyOutput(e.status, e.getMessage(), e.params);
        } catch (TooManyGroupsException e) {
            // The message key is built from the actual and maximum group counts in the exception,
            // then resolved through the exception-message component.
            String mKey = I18nUtil.getJsonKey(QueryException.Status.TOO_MANY_RESULTS.name(), new Object[]{e.getGroupCount(), e.getMaxGroupCount()});
            return TopTalkersUtils.getEmptyOutput(QueryException.Status.TOO_MANY_RESULTS_AGG, I18nUtil.getMixedKeyMessage(I18nComponent.EXCEPT_MESGS, mKey),
                    null);
        } catch (FlowStore.FlowStoreCacheNotInitialisedException e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyOutput(QueryException.Status.FLOW_STORE_CACHE_NOT_INITIALIZED, e.getMessage(), null);
        } catch (ResourceNotAvailableException e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyOutput(QueryException.Status.RESOURCE_NOT_AVAILABLE, e.getMessage(), null);
        } catch (Exception e) {
            logger.error("Exception while computing top talkers for customer: {}", customerId, e);
            return TopTalkersUtils.getEmptyOutput(QueryException.Status.CATCHALL_ERROR, e.getMessage(), null);
        } finally {
            tracker.stop("total");
            stopwatch.stop();
            logger.info("Time elapsed for topTalkers: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
            logger.info("Tracker time : {}", tracker.toString());
        }
    }

    /**
     * Returns, for each flow object id, an array of three values in the order of the helper's
     * metric list. The first two metrics default to 0 for flows missing from their query, and the
     * third stays 0 unless its query returns the flow.
     */
    private Long2ObjectMap<double[]> getMetricMap(long[] docIds, long startTs, long endTs, int customerId) throws Exception {
        TimeTracker tracker = new TimeTracker();
        tracker.start("total");
        TimeSeriesFilter timeSeriesFilter = new TimeSeriesFilter(startTs, endTs);

        MetricsHelper metricHelper = new MetricsHelper(dataModel, resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getSchema());

        // Fetch all metrics for each of those flows.
        HashLongSet flowObjIds = Koloboke.Mutable.longSet(docIds.length / 2);
        // Stepping by two takes positions 0, 2, 4 and so on, so for ids [a, x, b, y] the set
        // becomes {a, b}. The set is presized to half the array length.
        for (int i = 0; i < docIds.length; i = i + 2) {
            flowObjIds.add(docIds[i]);
        }
        List<Long2DoubleMap> allMetricsResults = new ArrayList<>();
        String fieldName = DistributedTopTalkersQueryHelper.metrics.get(0);
        tracker.start(fieldName.replace('.', '_'));
        // Each metric query is awaited with get() before the next starts, so the three queries run
        // one after another.
        allMetricsResults.add(metricHelper.query(customerId,
                ObjectType.FLOW_INFO_VALUE, flowObjIds, fieldName, null, null, timeSeriesFilter).get());
        tracker.stop(fieldName.replace('.', '_'));

        fieldName = DistributedTopTalkersQueryHelper.metrics.get(1);
        tracker.start(fieldName.replace('.', '_'));
        allMetricsResults.add(metricHelper.query(customerId,
                ObjectType.FLOW_INFO_VALUE, flowObjIds, fieldName, null, null, timeSeriesFilter).get());
        tracker.stop(fieldName.replace('.', '_'));

        tracker.start("Forming a single map with 2 metrics");
        Long2ObjectMap<double[]> metrics = new Long2ObjectOpenHashMap<>();
        LongIterator iter = flowObjIds.iterator();
        while (iter.hasNext()) {
            long flowId = iter.next();
            // The array has three slots from the start, so the third metric can be written in
            // place later without resizing.
            double[] metric = new double[]{0, 0, 0};
            metric[0] = allMetricsResults.get(0).getOrDefault(flowId, 0.0);
            metric[1] = allMetricsResults.get(1).getOrDefault(flowId, 0.0);
            metrics.put(flowId, metric);
        }
        tracker.stop("Forming a single map with 2 metrics");
        //Free up the memory
        allMetricsResults.clear();

        fieldName = DistributedTopTalkersQueryHelper.metrics.get(2);
        tracker.start(fieldName.replace('.', '_'));
        allMetricsResults.add(metricHelper.query(customerId,
                ObjectType.FLOW_INFO_VALUE, flowObjIds, fieldName, null, null, timeSeriesFilter).get());
        tracker.stop(fieldName.replace('.', '_'));

        tracker.start("Filling map");
        // After the clear, index 0 of the list holds the third metric's results. Only the ids it
        // returns are written into slot 2.
        it.unimi.dsi.fastutil.longs.LongIterator keyIter = allMetricsResults.get(0).keySet().iterator();
        while (keyIter.hasNext()) {
            long flowId = keyIter.next();
            double[] metric = metrics.get(flowId);
            metric[2] = allMetricsResults.get(0).get(flowId);
        }
        tracker.stop("Filling map");

        tracker.stop("total");
        logger.info("tracker:{}", tracker.toString());
        return metrics;

    }

    /**
     * The cap is computed once for all metrics. A negative request keeps every group; otherwise it
     * is min(request, group count), so a request for 1000 with 250 groups gives 250.
     */
    private Map<String, List<TopTalkersFinalResult>> getTopK(Object2ObjectMap<AggregatesKey, AggregatesBucket> aggregates, int requestedNumResults) {
        final int topK = requestedNumResults < 0 ? aggregates.size() : Math.min(requestedNumResults, aggregates.size());
        final SortSpec.Dir sortDir = SortSpec.Dir.DESC;
        // Sorting tasks for different metrics write into this map at the same time, so it must be
        // concurrent.
        final Map<String, List<TopTalkersFinalResult>> sortedResults = new ConcurrentHashMap<>();
        List<String> finalMetricNames = Lists.newArrayList(DistributedTopTalkersQueryHelper.metrics);
        finalMetricNames.add("flow Count");
        List<ListenableFuture<Boolean>> listeners = new ArrayList<>();
        try {
            for (final String metricName : finalMetricNames) {
                if (aggregates.size() == 0) {
                    continue;
                }
                // Each metric is ranked on its own pool thread over the same aggregates map, which
                // the tasks only read.
                ListenableFuture<Boolean> listener = pool.submit(() -> processInBatch(metricName, aggregates, topK, sortDir, sortedResults));
                listeners.add(listener);
            }
            // Waits for all tasks. If one fails, the error is logged and the map is returned
            // holding only the metrics that finished, so some metric keys can be missing.
            Futures.allAsList(listeners).get();
        } catch (Exception e) {
            logger.error("Error while getting sorted top k. e : ", e);
        }
        return sortedResults;
    }

    /**
     * Ranks every group by one metric. While doing so it updates a theta sketch with each group
     * key and passes that sketch into each result it creates. The error is rethrown after logging
     * so that the future fails.
     */
    private static boolean processInBatch(String metricName,
                                          Object2ObjectMap<AggregatesKey, AggregatesBucket> aggregates,
                                          int topK,
                                          SortSpec.Dir sortDir,
                                          Map<String, List<TopTalkersFinalResult>> sortedResults) {
        try {
            List<TopTalkersFinalResult> result = new ArrayList<>();
            Comparator<TopTalkersFinalResult> comparator = getTopTalkersComparator(metricName);
            final HeapBasedSorter<TopTalkersFinalResult> sorter = new HeapBasedSorter<>(topK, sortDir, comparator);
            // Log nominal entries of 12 gives 4096 nominal entries for the sketch.
            UpdateSketch sketch = UpdateSketch.builder().setLogNominalEntries(12).build();
            for (AggregatesKey key : aggregates.keySet()) {
                // Each group key is encoded into 24 bytes: two ints for the object types followed
                // by two longs for the object ids. Keys with equal fields therefore hash to the
                // same sketch entry.
                byte[] sketchData = ByteBuffer.allocate(2*Integer.BYTES + 2*Long.BYTES).putInt(key.getOt1()).putInt(key.getOt2())
                        .putLong(key.getOid1()).putLong(key.getOid2()).array();
                sketch.update(sketchData);
                sorter.add(new TopTalkersFinalResult(key, aggregates.get(key), sketch));
            }
            Iterables.addAll(result, sorter);
            sortedResults.put(metricName, result);
        } catch (Exception e) {
            logger.error("Error while getting sorted top k for metric : {}, e : ", metricName, e);
            throw e;
        }
        return true;
    }

    /**
     * Each comparator orders ascending by one metric getter, and the sorter's DESC direction
     * reverses it. A null or empty column falls back to total bytes, and an unknown name returns
     * null.
     */
    private static Comparator<TopTalkersFinalResult> getTopTalkersComparator(String column) {
        if (NullOrEmpty.isTrue(column)) {
            return Comparator.comparing(TopTalkersFinalResult::getMetricTotalBytesCnt);
        }
        switch (column) {
            case "flow.totalBytes.delta.summation.bytes":
                return Comparator.comparing(TopTalkersFinalResult::getMetricTotalBytesCnt);

            case "flow.totalBytesRate.rate.average.bitsPerSecond":
                return Comparator.comparing(TopTalkersFinalResult::getMetricTotalByteRateCnt);

            case "flow.allowedSessionCount.delta.summation.number":
                return Comparator.comparing(TopTalkersFinalResult::getMetricAllowedSessionCnt);

            case "flow Count":
                return Comparator.comparing(TopTalkersFinalResult::getMetricsAggregateFlowCnt);

            default:
                return null;
        }
    }

    /**
     * The product feature supplies the default group limit, which the policy manager may override
     * with a per-customer analytics value.
     */
    private TopTalkersQueryProcessor.Settings getSettings(int customerId) {
        // Get the number of groups that this program is allowed to return.
        long defaultValue = (Long) ProductFeatures.get(ProductFeatures.FeatureName.FLOW_ANALYTICS_TOP_TALKERS_GROUP_LIMIT).get();
        long grpByLimit = this.resourceManager.getPolicyManger().getSystemValue(customerId, IPolicyManager.NAMESPACE.ANALYTICS.value, IPolicyManager.PROPERTY.FLOW_ANALYTICS_TOPTALKERS_GRP_LIMIT.value, defaultValue);
        return new TopTalkersQueryProcessor.Settings(grpByLimit);
    }

    /**
     * Builds a filter query requiring the first group-by property to be set, and also the second
     * when exactly two are given. It optionally adds a flow document clause and a time clause,
     * then runs the query only on the search shards mapped from the given shards.
     */
    private long[] getFlowObjIds(TopTalkersRequest topTalkersRequest, int customerId, Set<Integer> shards) throws Exception {

        StringBuilder groupBy = new StringBuilder();
        groupBy.append("flows ");
        String groupByCol = topTalkersRequest.getGroupByProperties().get(0);
        groupBy.append(" where ").append(groupByCol).append(" is set ");
        if (topTalkersRequest.getGroupByProperties().size() == 2) {
            groupBy.append(" and ").append(topTalkersRequest.getGroupByProperties().get(1)).append(" is set ");
        }
        if (NullOrEmpty.isFalse(topTalkersRequest.getFlowDocumentId())) {
            groupBy.append("and ").append(topTalkersRequest.getFlowDocumentId());
        }
        if (NullOrEmpty.isFalse(topTalkersRequest.getTimeString())) {
            groupBy.append(" ").append(topTalkersRequest.getTimeString());
        }
        logger.info("flows search query : {}", groupBy.toString());

        QueryContext queryContext = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        // Logical shard ids are translated using the customer's shard count in the search cluster.
        Set<Integer> esShards = LogicalShard.getEsShards(shards, resourceManager.getEsClient().getNumShards(customerId));
        queryContext.setEsShards(esShards);
        try {
            SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, groupBy.toString(), null, queryContext).get();
            final long[] docIds = FlowProviderViaQuery.convert(queryResult.getDocIds());
            return docIds;
        } catch (Exception e) {
            // The query text is logged before the exception is rethrown, so the caller's catch in
            // getQueryResult decides the status.
            logger.error("Error while retrieving list of flow docs Query: {}", groupBy.toString());
            throw e;
        }
    }
}
