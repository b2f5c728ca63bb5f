/*
 * Sums per-flow metrics into buckets keyed by grouping key, first per batch and then across
 * batches. process handles one batch of flows and returns its own local map, so batches can run in
 * parallel without sharing a map; endWave then folds those local results into
 * globalGroupToMetricMap one batch at a time. The group limit is enforced in both steps. The
 * shared limitsBreached flag links them: once any batch goes over, later batches are skipped and
 * the next endWave throws. getAggregates exposes the merged map after the waves.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.base.Preconditions;
import com.pelvanix.TooManyGroupsException;
import com.pelvanix.datacontracts.analytics.toptalkers.FilterOp;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopTalkersQueryProcessor implements FlowStore.ConcurrentProcessor<TopTalkersProcessorResult> {

    private static final Logger logger = LoggerFactory.getLogger(TopTalkersQueryProcessor.class);
    private static final String TOP_TALKERS_GROUP_COUNT_EXCEEDED_MSG = "Too many group to analyse. Please select a different group by criteria";

    /**
     * One shared instance, returned for every batch that is skipped or cut short by the group
     * limit.
     */
    private static final TopTalkersProcessorResult EMPTY_TOP_TALKERS_RESULT = new TopTalkersProcessorResult();
    private final Settings settings;
    private final List<String> groupByProperties;
    /**
     * Shared by all concurrent process calls and only ever set to true, so one breach stops every
     * batch that checks it afterwards and makes endWave throw.
     */
    private final AtomicBoolean limitsBreached = new AtomicBoolean(false);
    /**
     * Raw map from flow oid to a double array whose first three entries are added into m1, m2 and
     * m3.
     */
    private final Long2ObjectMap flow2MetricsMap;
    /**
     * Consulted only when filterOp is OR; its first element also supplies the customer id for the
     * lookup keys.
     */
    private final Set<ModelKey> allowedGroupMks;
    private final FilterOp filterOp;

    private final Object2ObjectMap<AggregatesKey, AggregatesBucket> globalGroupToMetricMap = new Object2ObjectOpenHashMap<>();

    public TopTalkersQueryProcessor(Settings settings, List<String> groupByProperties, Long2ObjectMap flow2MetricMap, Set<ModelKey> allowedGroupMks, FilterOp filterOp) {
        Preconditions.checkNotNull(settings, "Settings should not be null");
        this.settings = settings;
        this.groupByProperties = groupByProperties;
        this.flow2MetricsMap = flow2MetricMap;
        this.allowedGroupMks = allowedGroupMks;
        this.filterOp = filterOp;
    }

    @Override
    public TopTalkersProcessorResult process(List<MinFlowInfo> flows) {

        if (limitsBreached.get()) {
            logger.error("Limits breached - no processing {}", settings.groupLimit);
            return EMPTY_TOP_TALKERS_RESULT;
        }

        logger.info("Processing flows {} for groups", flows.size());
        try {
            TopTalkersProcessorResult result = processDocs(flows);
            return result;
        } catch (TooManyGroupsException e) {
            logger.error("Limit breach exception occurred. Setting limitsBreached value to true");
            limitsBreached.set(true);
        } catch (Exception e) {
            // Any other failure, such as a flow id with no metrics entry, is wrapped and rethrown.
            logger.error("Exception occurred : e:",e);
            throw new IllegalStateException("Failed to process flow batch", e);
        }

        return EMPTY_TOP_TALKERS_RESULT;
    }

    private TopTalkersProcessorResult processDocs(List<MinFlowInfo> flows) {
        TopTalkersProcessorResult result = new TopTalkersProcessorResult();
        Object2ObjectMap<AggregatesKey, AggregatesBucket> groupToMetricMapper = result.getTopTalkersAggregates();

        flows.forEach(flow -> {
            // Checked per flow so that a breach flagged by a parallel batch stops this one
            // mid-batch.
            if (limitsBreached.get()) {
                logger.error("Limit exceeded on count of groups: {}, Limit : {}", groupToMetricMapper.size(), settings.groupLimit);
                throw new TooManyGroupsException();
            }

            // One flow can yield several keys, and every key that passes the filter receives the
            // flow's full metrics.
            Set<AggregatesKey> keys = FlowGroupingUtils.getAllBucketKeys(FlowGroupingUtils.computeProperties(flow, groupByProperties, null));

            for (AggregatesKey key : keys) {
                if(!shouldAllow(key))
                    continue;
                AggregatesBucket aggregateBucket = groupToMetricMapper.computeIfAbsent(key, T -> new AggregatesBucket());
                fillMetricsCount(aggregateBucket, flow.oid);
            }

            // Checked after all keys of the flow are added, and with a strict greater-than, so
            // with groupLimit 100 a map of 100 groups passes and 101 throws.
            if (groupToMetricMapper.size() > settings.groupLimit) {
                logger.error("Limit exceeded on count of groups: {}, Limit : {}", groupToMetricMapper.size(), settings.groupLimit);
                throw new TooManyGroupsException();
            }
        });
        logger.info("final local map size: {}", groupToMetricMapper.size());
        return result;
    }

    /**
     * NONE lets every key through, and OR keeps a key when either of its two endpoints, ot1/oid1
     * or ot2/oid2, is in allowedGroupMks; any other op throws. With OR the set must be non-empty,
     * because iterator().next() throws NoSuchElementException on an empty set.
     */
    private boolean shouldAllow(AggregatesKey key) {
        if (filterOp == FilterOp.NONE)
            return true;
        if (filterOp != FilterOp.OR) {
            throw new UnsupportedOperationException("filterOp should be one of [OR, NONE]");
        }
        int cid = allowedGroupMks.iterator().next().getCustomerId();
        ModelKey mk1 = ModelKey.create(cid, key.getOt1(), key.getOid1());
        if (allowedGroupMks.contains(mk1))
            return true;

        ModelKey mk2 = ModelKey.create(cid, key.getOt2(), key.getOid2());
        return allowedGroupMks.contains(mk2);
    }

    /**
     * Adds the flow's first three metric values to m1..m3 and one to the count. For example,
     * values {10.0, 2.0, 5.0} on a bucket holding 0, 0, 0, 0 leave it at 10.0, 2.0, 5.0, 1. A flow
     * id missing from flow2MetricsMap, or an array shorter than three, fails here, and process
     * rethrows that as IllegalStateException.
     */
    private void fillMetricsCount(AggregatesBucket aggregates, long flowId) {
        double[] metricValues = (double[]) flow2MetricsMap.get(flowId);
        aggregates.m1 += metricValues[0];
        aggregates.m2 += metricValues[1];
        aggregates.m3 += metricValues[2];
        aggregates.m4 += 1L;              // m4 always represent count of flows
    }

    /**
     * Always throws, carrying the current group count and the limit in the exception.
     */
    private void breachError(long groupCount) {
        String msg = String.format("Too many groups [>=%s] (max allowed: %s) ", groupCount, settings.groupLimit);
        logger.error(msg);
        throw new TooManyGroupsException(TOP_TALKERS_GROUP_COUNT_EXCEEDED_MSG, groupCount, settings.groupLimit);
    }

    public void endWave(Collection<TopTalkersProcessorResult> batchOut) {
        logger.info("In endWave size of map till now : {}",globalGroupToMetricMap.size());
        // A breach flagged during process is reported here before anything from this wave is
        // merged.
        if (limitsBreached.get()) {
            breachError(globalGroupToMetricMap.size());
        }
        // results of local batches which are parallely processed gets mapped to global group map
        // during endWave sequentially
        for (TopTalkersProcessorResult result : batchOut) {
            mergeResults(result.getTopTalkersAggregates());
            // Checked after each whole batch is merged, so the global map may pass the limit by up
            // to one batch's groups before this throws.
            if (globalGroupToMetricMap.size() > settings.groupLimit) {
                breachError(globalGroupToMetricMap.size());
            }
        }
        logger.info("After endWave size of map till now : {}",globalGroupToMetricMap.size());
    }

    /**
     * Adds each local bucket field by field into the global bucket for the same key, creating the
     * global bucket the first time the key is seen.
     */
    private void mergeResults(Object2ObjectMap<AggregatesKey, AggregatesBucket> topTalkersAggregates) {
        for (AggregatesKey mapKey : topTalkersAggregates.keySet()) {
            AggregatesBucket aggregates = globalGroupToMetricMap.computeIfAbsent(mapKey, T -> new AggregatesBucket());
            AggregatesBucket localAggregate = topTalkersAggregates.get(mapKey);
            aggregates.m1 += localAggregate.m1;
            aggregates.m2 += localAggregate.m2;
            aggregates.m3 += localAggregate.m3;
            aggregates.m4 += localAggregate.m4;
        }
    }

    /**
     * Returns the live global map, not a copy.
     */
    public Object2ObjectMap<AggregatesKey, AggregatesBucket> getAggregates() {
        return globalGroupToMetricMap;
    }

    /**
     * Holds the group limit; the outer class reads the private field directly.
     */
    public static class Settings {
        private final long groupLimit;
        public Settings(long groupLimit) {
            this.groupLimit = groupLimit;
        }
    }
}
