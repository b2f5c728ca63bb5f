/*
 * Counts network flows into two-level Sankey range buckets on a compute grid and merges the counts
 * from every job. Each job's process deserializes the request, runs the flow query on its shards
 * and fetches three metrics per matching flow. It then sorts each flow into a second-level range
 * as normal or abnormal and serializes one bucket per first-level range. combine gathers all job
 * outputs, stops at the first exception, merges buckets by index and drops buckets with no flows.
 * The search and metrics helpers built in the constructor are shared by every call on the
 * instance.
 */
package com.pelvanix.programs.analytics.networkperf;

import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.ByteArraySerDe;
import com.pelvanix.common.ProtoSerDe;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.computegrid.ComputeTask;
import com.pelvanix.components.computegrid.ComputeTaskSession;
import com.pelvanix.components.computegrid.JobContext;
import com.pelvanix.components.computegrid.MessageUtil;
import com.pelvanix.components.computegrid.PercentageProgressManager;
import com.pelvanix.components.computegrid.TaskOutput;
import com.pelvanix.computegrid.task.NetworkPerformanceJobInput;
import com.pelvanix.computegrid.task.NetworkPerformanceJobOutput;
import com.pelvanix.datacontracts.analytics.FlowSankeyResponse;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.sharding.LogicalShard;
import com.pelvanix.storage.common.TimeSeriesFilter;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedNetworkPerformanceTask implements
        ComputeTask<NetworkPerformanceJobInput, NetworkPerformanceJobOutput, NetworkPerformanceTaskOutput, Double> {

    private static final Logger logger = LoggerFactory.getLogger(DistributedNetworkPerformanceTask.class);

    private final DataModel dataModel;
    private final ResourceManager resourceManager;
    private final SearchUtils searchUtils;
    private MetricsHelper metricHelper;
    /**
     * Pattern that pulls the start and end timestamps out of the request's time range text; fields
     * 0 and 1 are parsed as longs in getSankeyFlowMetrics.
     */
    private final MessageFormat mf = new MessageFormat(" between timestamp {0} and timestamp {1} ");

    /**
     * Builds the data model from bundled resources and rethrows any failure unchecked, so a task
     * is never constructed without one. The search and metrics helpers then share that model with
     * the resource manager's schema, config store and metric store.
     */
    public DistributedNetworkPerformanceTask() {
        try {
            dataModel = DataModelFactory.createFromResources();
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        resourceManager = FunctionLibraryQueryParams.getResourceManager();

        searchUtils =
                new SearchUtils(dataModel, resourceManager.getSchema(), resourceManager.getConfigStore(),
                        resourceManager.getMetricStore(), resourceManager.getEsClient(), false);
        metricHelper =
                new MetricsHelper(dataModel, resourceManager.getMetricStore(), resourceManager.getConfigStore(),
                        resourceManager.getSchema());
    }

    /**
     * Runs on one job: it decodes the request from the payload bytes and wraps the bucketed result
     * with the job id.
     */
    @Override
    public TaskOutput<NetworkPerformanceJobOutput> process(NetworkPerformanceJobInput threshInput, JobContext context) {
        NetworkPerformanceRequest networkPerformanceRequest =
                MessageUtil
                        .deserializeBytes(threshInput.getRequestPayload(), NetworkPerformanceRequest.class);
        // An empty shard list from the context is passed on as an empty set; getSankeyFlowMetrics
        // maps it to ES shards through LogicalShard.
        Set<Integer> shards = new HashSet<>();
        if (context.getShardIdCount() > 0)
            shards.addAll(context.getShardIdList());
        return new TaskOutput<>(getBucketedResponse(networkPerformanceRequest, shards), new TimeTracker(),
                context.getJobId());
    }

    /**
     * Gathers the per-job bucket lists into one task output, which holds either merged buckets or
     * an exception.
     */
    @Override
    public NetworkPerformanceTaskOutput combine(
            NetworkPerformanceJobInput input, List<NetworkPerformanceJobOutput> subResults,
            ComputeTaskSession<Double> ts) {
        logger.info("Combining buckets for network performance applet");
        List<ArrayList<FlowSankeyResponse.Bucket>> jobResults = new ArrayList<>();
        for (NetworkPerformanceJobOutput output : subResults) {
            // Any failed job fails the whole task: the first exception met is returned and later
            // outputs are not read.
            if (output.hasException()) {
                return new NetworkPerformanceTaskOutput(output.getException());
            }
            ArrayList<FlowSankeyResponse.Bucket> jobResult =
                    MessageUtil.deserializeBytes(output
                            .getResponsePayload(), ArrayList.class);
            // Jobs with no buckets are skipped; each non-empty result carries one bucket per
            // first-level range, which mergeBuckets relies on.
            if (jobResult.isEmpty()) {
                continue;
            } else {
                jobResults.add(jobResult);
            }
        }
        // If every job came back empty the result is an empty bucket list, not an error.
        if (NullOrEmpty.isTrue(jobResults)) {
            logger.info("No buckets found to merge, returning the empty list");
            return new NetworkPerformanceTaskOutput(new ArrayList<>());
        }
        try {
            ArrayList<FlowSankeyResponse.Bucket> mergedBuckets = mergeBuckets(jobResults);
            logger.info("mergedBuckets : {}", mergedBuckets);
            return new NetworkPerformanceTaskOutput(mergedBuckets);
        } catch (Exception e) {
            logger.info("Error merging buckets. Returning null output");
            return new NetworkPerformanceTaskOutput(NetworkPerformanceJobOutput.QueryException.newBuilder()
                    .setMessage("Error merging buckets")
                    .setStatus(QueryException.Status.CATCHALL_ERROR.name())
                    .build());
        }
    }

    public DistributedTaskProgressManager<Double> getProgressManager() {
        return (DistributedTaskProgressManager) new PercentageProgressManager();
    }

    /**
     * Progress is not tracked per job; a constant 0.0 is always reported.
     */
    @Override
    public Double getJobProgress() {
        return 0.0;
    }

    /**
     * Job input and output cross the grid as protobuf bytes through ProtoSerDe.
     */
    public ByteArraySerDe<NetworkPerformanceJobInput> getInputSerDe() {
        return (ByteArraySerDe) new ProtoSerDe(NetworkPerformanceJobInput.class);
    }

    public ByteArraySerDe<NetworkPerformanceJobOutput> getOutputSerDe() {
        return (ByteArraySerDe) new ProtoSerDe(NetworkPerformanceJobOutput.class);
    }

    /**
     * Merges index-aligned buckets from all non-empty job results, using the first result's size
     * as the number of first-level ranges; jobResults must be non-empty, which combine ensures
     * before calling.
     */
    private ArrayList<FlowSankeyResponse.Bucket> mergeBuckets(List<ArrayList<FlowSankeyResponse.Bucket>> jobResults) {
        ArrayList<FlowSankeyResponse.Bucket> mergedJobBuckets = new ArrayList<>();
        /**
         * Every job result holds one bucket per first level range, in the same order, including
         * empty ones. Hence buckets at the same index cover the same range across all the
         * sub lists of jobResults.
         */
        for (int i = 0; i < jobResults.get(0).size(); i++) {
            ArrayList<FlowSankeyResponse.Bucket> bucketsToBeMerged = new ArrayList<>();
            for (ArrayList<FlowSankeyResponse.Bucket> result : jobResults) {
                bucketsToBeMerged.add(result.get(i));
            }
            // FlowSankeyResponse.mergeBuckets combines the buckets for one first-level range from
            // every job into a single bucket.
            mergedJobBuckets.add(FlowSankeyResponse.mergeBuckets(bucketsToBeMerged));
        }
        // Pruning happens only after merging, since a range empty in one job may hold flows in
        // another. First-level buckets with no normal or abnormal flows are removed whole, and in
        // the kept ones each empty inner bucket is removed.
        for (java.util.Iterator<FlowSankeyResponse.Bucket> outerbucket = mergedJobBuckets.iterator(); outerbucket
                .hasNext();) {
            FlowSankeyResponse.Bucket bucket =
                    outerbucket.next();
            if (bucket.getAbnormalFlowCount() == 0L && bucket.getNormalFlowCount() == 0L) {
                outerbucket.remove();
            } else {
                List<FlowSankeyResponse.Bucket> innerBuckets = bucket.getBuckets();
                for (java.util.Iterator<FlowSankeyResponse.Bucket> innerbucket = innerBuckets.iterator(); innerbucket
                        .hasNext();) {
                    FlowSankeyResponse.Bucket bucketIn =
                            innerbucket.next();
                    if (bucketIn.getAbnormalFlowCount() == 0L && bucketIn.getNormalFlowCount() == 0L) {
                        innerbucket.remove();
                    }
                }
            }
        }
        return mergedJobBuckets;
    }

    /**
     * Counts this job's flows per second-level range and builds the bucket list. Any failure,
     * including in the search or metric queries, becomes an exception output with CATCHALL_ERROR
     * and the exception message, or its toString when the message is null.
     */
    private NetworkPerformanceJobOutput getBucketedResponse(NetworkPerformanceRequest networkPerformanceRequest,
            Set<Integer> shards) {
        long deviationPercentage = networkPerformanceRequest.getDeviationPercentage();
        long absDeviationInMs = networkPerformanceRequest.getAbsDeviationInMs();
        int customerId = networkPerformanceRequest.getCustomerId();
        List<Pair<Long, Long>> sankeySecondLevelRanges =
                networkPerformanceRequest.getSankeySecondLevelRanges();
        // Counters are keyed by each second-level range's upper bound and all start at zero, so
        // every later get finds a key; ranges sharing an upper bound share one counter.
        Map<Long, Long> abnormalFlowRanges = new HashMap<>();
        Map<Long, Long> normalFlowRanges = new HashMap<>();
        for (Pair<Long, Long> sankeySecondLevelRange : sankeySecondLevelRanges) {
            long upperBound = sankeySecondLevelRange.getRight();
            abnormalFlowRanges.put(upperBound, 0L);
            normalFlowRanges.put(upperBound, 0L);
        }
        try {
            Long2ObjectMap<double[]> metrics = getSankeyFlowMetrics(networkPerformanceRequest, shards);
            // A null map means the search had no hits; every counter then stays zero and all
            // buckets are still built.
            if (null != metrics) {
                // The request's percentage is scaled by 100 before it is compared with the
                // percentage metric, so a request value of 5 becomes 500.
                long deviationPercentageForFilter = deviationPercentage * 100;
                metrics
                        .forEach((oid, metricData) ->
                            {
                                // Each flow goes to the first range in list order whose upper
                                // bound exceeds its range metric, then the loop breaks; a flow at
                                // or above every upper bound is not counted. Example: ranges
                                // (0,1000),(1000,5000), absDeviationInMs 20, percentage 5 and
                                // metrics [1200, 30, 650]: 1200 is not below 1000 but is below
                                // 5000, and 20 <= 30 and 500 <= 650, so the abnormal count for
                                // 5000 goes from 0 to 1.
                                for (Pair<Long, Long> sankeySecondLevelRange : sankeySecondLevelRanges) {
                                    long upperBound = sankeySecondLevelRange.getRight();

                                    if (metricData[0] < upperBound) {
                                        // A flow is abnormal only when both thresholds are met;
                                        // missing either one counts it as normal.
                                        if (absDeviationInMs <= metricData[1]
                                                && deviationPercentageForFilter <= metricData[2]) {
                                            long count = abnormalFlowRanges.get(upperBound) + 1;
                                            abnormalFlowRanges.put(upperBound, count);
                                        } else {
                                            long count = normalFlowRanges.get(upperBound) + 1;
                                            normalFlowRanges.put(upperBound, count);
                                        }
                                        break;
                                    }
                                }
                            });
            }
            ArrayList<FlowSankeyResponse.Bucket> buckets =
                    getBucketedFlowCountForSankeyChart(networkPerformanceRequest, abnormalFlowRanges,
                            normalFlowRanges);
            return NetworkPerformanceJobOutput
                    .newBuilder()
                    .setResponsePayload(MessageUtil.serializeBytes(buckets))
                    .build();
        } catch (Exception e) {
            logger.info("Exception while computing network performance for customer: {}", customerId, e);
            return getEmptyOutput(QueryException.Status.CATCHALL_ERROR,
                    e.getMessage() != null ? e.getMessage() : e.toString(), null);
        }
    }

    /**
     * Returns, per flow object id, the array [range metric, absolute deviation metric, percentage
     * metric], or null when the search finds no hits.
     */
    private Long2ObjectMap<double[]> getSankeyFlowMetrics(NetworkPerformanceRequest networkPerformanceRequest,
            Set<Integer>shards) throws Exception {
        String flowQuery = networkPerformanceRequest.getFlowQuery();
        int customerId = networkPerformanceRequest.getCustomerId();
        String timeRange = networkPerformanceRequest.getTimeRange();
        String sankeyRangeMetric =
                networkPerformanceRequest.getSankeyRangeMetric();
        String sankeyDeviationMetric =
                networkPerformanceRequest.getSankeyDeviationMetric();
        String sankeyPercentageMetric =
                networkPerformanceRequest.getSankeyPercentageMetric();
        // A non-empty time range is appended unchanged to the query text, so it becomes part of
        // the search itself.
        flowQuery = NullOrEmpty.isFalse(timeRange) ? flowQuery.concat(timeRange) : flowQuery;
        QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        // Limits the search to the ES shards that match this job's logical shards for the
        // customer.
        Set<Integer> esShards =
                LogicalShard.getEsShards(shards, resourceManager.getEsClient().getNumShards(customerId));
        context.setEsShards(esShards);
        SearchUtils.QueryResult result =
                (SearchUtils.QueryResult) searchUtils.runSearch(customerId, flowQuery, null, context).get();
        logger.info("query{}, result{}", flowQuery, result == null ? null : result.getTotalHits());
        if (null != result && result.getTotalHits().intValue() > 0) {
            // Only the even positions of the converted array are taken as flow object ids, so the
            // set is presized to half the array length.
            long[] requests = FlowProviderViaQuery.convert(result.getDocIds());
            HashLongSet flowObjIds =
                    Koloboke.Mutable.longSet(requests.length / 2);
            for (int i = 0; i < requests.length; i += 2) {
                flowObjIds.add(requests[i]);
            }
            // The metric window starts as now for both ends. It is then replaced by the query's
            // metric time range bounds where they are present, and last by the timestamps parsed
            // from timeRange.
            long DEFAULT_TIME = (DateTime.now()).getMillis();
            long startDate = DEFAULT_TIME, endDate = DEFAULT_TIME;
            TimeRange metricTimeRange = result.querySemantics.metricTimeRange;
            if (metricTimeRange != null) {
                startDate = metricTimeRange.lowerBound == null ? DEFAULT_TIME : metricTimeRange.lowerBound.getMillis();
                endDate = metricTimeRange.upperBound == null ? DEFAULT_TIME : metricTimeRange.upperBound.getMillis();
            }

            // A parse failure is only logged; any date not yet replaced keeps its earlier value.
            try {
                if (NullOrEmpty.isFalse(timeRange)) {
                    Object[] obs = mf.parse(timeRange);
                    startDate = Long.parseLong(obs[0].toString());
                    endDate = Long.parseLong(obs[1].toString());
                }
            } catch (Exception e) {
                logger.warn("not able to parse string {}", timeRange); // Ignore the exception
            }
            TimeSeriesFilter timeSeriesFilter = new TimeSeriesFilter(startDate, endDate);

            // The three metric queries use the same flow ids and time window, so their results can
            // be matched by id.
            Long2DoubleMap range = (Long2DoubleMap) metricHelper
                    .query(customerId, ObjectType.FLOW_INFO_VALUE, flowObjIds, sankeyRangeMetric, null, null, timeSeriesFilter)
                    .get();
            Long2DoubleMap absDeviationInMs = (Long2DoubleMap) metricHelper.query(customerId, ObjectType.FLOW_INFO_VALUE,
                    flowObjIds, sankeyDeviationMetric, null, null, timeSeriesFilter).get();
            Long2DoubleMap deviationPercentage = (Long2DoubleMap) metricHelper.query(customerId, ObjectType.FLOW_INFO_VALUE,
                    flowObjIds, sankeyPercentageMetric, null, null, timeSeriesFilter).get();

            Long2ObjectMap<double[]> metrics = new Long2ObjectOpenHashMap(range.size());
            // Only flows that have all three metrics are kept; a flow missing any of them drops
            // out of the counts.
            range
                    .forEach((oid, rtt) ->
                    {
                        if (absDeviationInMs.containsKey(oid) && deviationPercentage.containsKey(oid))
                            metrics
                                    .put(oid, new double[]
                                    { rtt, absDeviationInMs.get(oid),
                                            deviationPercentage.get(oid) });
                    });
            return metrics;
        }
        return null;
    }

    /**
     * Groups the second-level counts under the first-level ranges, giving one bucket per
     * first-level range in request order, each with its inner buckets and summed counts.
     */
    private ArrayList<FlowSankeyResponse.Bucket> getBucketedFlowCountForSankeyChart(
            NetworkPerformanceRequest networkPerformanceRequest, Map<Long, Long> abnormalFlowRanges,
            Map<Long, Long> normalFlowRanges) {
        String unit = "microSecond";
        String type = "range";

        List<Pair<Long, Long>> sankeyFirstLevelRanges =
                networkPerformanceRequest.getSankeyFirstLevelRanges();
        List<Pair<Long, Long>> sankeySecondLevelRanges =
                networkPerformanceRequest.getSankeySecondLevelRanges();

        ArrayList<FlowSankeyResponse.Bucket> buckets = new ArrayList<>();
        // j is not reset between first-level ranges: each first-level bucket takes second-level
        // ranges from where the last one stopped until one reaches its upper bound. Example: first
        // level (0,1000),(1000,10000), second level (0,500),(500,1000),(1000,5000),(5000,10000):
        // the first takes j=0 and 1, stops as 1000 <= 1000 and leaves j=2; the second takes j=2
        // and 3. If the second-level list runs out first, later first-level buckets get no inner
        // buckets.
        for (int i = 0, j = 0; i < sankeyFirstLevelRanges.size(); i++) {
            long upperBound1stLvl = sankeyFirstLevelRanges.get(i).getRight();
            long abnormalFlowCount1stLvl = 0;
            long normalFlowCount1stLvl = 0;
            ArrayList<FlowSankeyResponse.Bucket> innerBuckets = new ArrayList<>();
            for (; j < sankeySecondLevelRanges.size(); j++) {
                long lowerBound = sankeySecondLevelRanges.get(j).getLeft();
                long upperBound = sankeySecondLevelRanges.get(j).getRight();
                // These lookups unbox, and they succeed because both maps were seeded with every
                // second-level upper bound.
                long normalFlowCount = normalFlowRanges.get(upperBound);
                long abnormalFlowCount = abnormalFlowRanges.get(upperBound);

                // Empty second-level ranges still get a zero bucket here; they are pruned only
                // after merging, in mergeBuckets.
                if (normalFlowCount <= 0 && abnormalFlowCount <= 0) {
                    FlowSankeyResponse.Bucket innerBucket =
                            new FlowSankeyResponse.Bucket(lowerBound, upperBound, 0, 0, unit, type, null);
                    innerBuckets.add(innerBucket);
                    // j is advanced past the range that closes this first-level bucket before
                    // leaving, because the break skips the for-loop's own increment.
                    if (sankeyFirstLevelRanges.get(i).getRight() <= sankeySecondLevelRanges.get(j).getRight()) {
                        j++;
                        break;
                    }
                } else {
                    abnormalFlowCount1stLvl += abnormalFlowCount;
                    normalFlowCount1stLvl += normalFlowCount;
                    FlowSankeyResponse.Bucket innerBucket =
                            new FlowSankeyResponse.Bucket(lowerBound, upperBound, abnormalFlowCount,
                                    normalFlowCount, unit, type, null);
                    innerBuckets.add(innerBucket);
                    if (sankeyFirstLevelRanges.get(i).getRight() <= sankeySecondLevelRanges.get(j).getRight()) {
                        j++;
                        break;
                    }
                }
            }
            if (normalFlowCount1stLvl <= 0 && abnormalFlowCount1stLvl <= 0) {
                FlowSankeyResponse.Bucket bucket =
                        new FlowSankeyResponse.Bucket(sankeyFirstLevelRanges.get(i).getLeft(), upperBound1stLvl, 0, 0,
                                unit, type, innerBuckets);
                // empty buckets at level 1 are also kept, as they are removed when the job results are merged.
                buckets.add(bucket);
            } else {
                FlowSankeyResponse.Bucket bucket =
                        new FlowSankeyResponse.Bucket(sankeyFirstLevelRanges.get(i).getLeft(), upperBound1stLvl,
                                abnormalFlowCount1stLvl, normalFlowCount1stLvl, unit, type, innerBuckets);
                buckets.add(bucket);
            }

        }
        return buckets;
    }
    /**
     * Builds a job output that carries only an exception with the given status, message and
     * parameters; a null parameter list becomes an empty one.
     */
    private static NetworkPerformanceJobOutput getEmptyOutput(QueryException.Status status,
            String message, List<String> params) {
        NetworkPerformanceJobOutput.QueryException queryException =
                NetworkPerformanceJobOutput.QueryException.newBuilder()
                        .setStatus(status.name())
                        .setMessage(message)
                        .addAllQueryParams(params == null ? Collections.emptyList() : params)
                        .build();
        return NetworkPerformanceJobOutput.newBuilder().setException(queryException).build();
    }
}
