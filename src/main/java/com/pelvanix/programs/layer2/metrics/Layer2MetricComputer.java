/*
 * Rolls up the five-minute metric points of the entities that make up an L2 network into points
 * for the network itself, and keeps a per-metric bookmark of how far the rollup has been settled.
 * The constructor picks the raw metrics to roll up per entity type. compute reads bookmarks,
 * derives a time window per metric, and loads the L2's membership time series and each entity
 * type's members per timestamp. It then queries every metric for all members at once and reduces
 * each five-minute step through computeMetric. The results go to SingleEntityMetricComputer, and
 * every point it returns is written to the TSDB writer if a bookmark advance covers it, or to the
 * base writer if not. Bookmarks are saved at the end even on failure, and flush pushes both
 * writers' buffered points out.
 */
package com.pelvanix.programs.layer2.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.MetricResolution;
import com.pelvanix.metricseval.SingleEntityMetricComputer;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.MetricComputation;
import com.pelvanix.model.protobufs.MetricComputation.Spec;
import com.pelvanix.model.protobufs.MetricComputation.ValueSelector;
import com.pelvanix.model.protobufs.MetricComputation.ValueType;
import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.MetricDetails.RollupType;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStore.MetricPoint;
import com.pelvanix.storage.metrics.TsdbMetricStore;
import com.pelvanix.storage.metrics.reducer.SeriesReducer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.hbase.util.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @See Layer2MetricComputationProgram
 */
class Layer2MetricComputer {

    /**
     * Largest share of participating entities that may lack a point before the step is denied a
     * bookmark advance; for example, 3 of 5 missing gives 0.6, which is above 0.50.
     */
    private static final double MISSING_METRIC_TOLERANCE_PCT = 0.50;
    /**
     * Used when the policy sets no lag: 10 minutes becomes 600,000 ms in getForcedLagMillis.
     */
    private static final int DEFAULT_FORCED_LAG_MINUTES = 10;
    /**
     * Counted in five-minute intervals, so 24 means two hours. It caps each metric's window length
     * and forces a bookmark advance for steps that far behind the window end.
     */
    private static final int MAX_ALLOWED_BOOKMARK_LAG_INTERVALS = 24;
    private static Logger logger = LoggerFactory.getLogger(Layer2MetricComputer.class);
    private final ConfigStore configStore;
    private final TsdbMetricStore tsdbMetricStore;
    private final SingleEntityMetricComputer metricsComputer;
    private final ConfigStore.KeyValueStore keyValStore;
    private final DataModel dataModel;
    private final TsdbMetricStore.Writer tsdbWriter;
    private final MetricStore.Writer baseWriter;
    /**
     * Subtracted from the aligned current time to set every window's end, so the newest steps are
     * left for a later run.
     */
    private final long forcedLagIntervalMs;
    /**
     * Maps an entity type to the raw metric names rolled up from entities of that type;
     * populateTypeMetricMap only ever adds the VNIC key.
     */
    private SetMultimap<ObjectType, String> objectTypeToMetrics = HashMultimap.create();
    /**
     * Holds the same names as the multimap values, kept sorted; createMetricFilters makes one
     * window per name.
     */
    private Set<String> metricNames = Sets.newTreeSet();

    /**
     * Only configStore, tsdbMetricStore and dataModel are null-checked; a null policyManager fails
     * inside getForcedLagMillis.
     */
    Layer2MetricComputer(ConfigStore configStore, DataModel dataModel, TsdbMetricStore tsdbMetricStore,
                         IPolicyManager policyManager, MetricStore.Writer baseWriter, TsdbMetricStore.Writer tsdbWriter) {
        logger.info("----------- Initializing Layer2MetricComputer ----------------");
        Preconditions.checkNotNull(configStore, "configStore");
        Preconditions.checkNotNull(tsdbMetricStore, "tsdbMetricStore");
        Preconditions.checkNotNull(dataModel, "dataModel");
        this.dataModel = dataModel;
        this.configStore = configStore;
        this.keyValStore = this.configStore.getKeyValStore();
        this.tsdbMetricStore = tsdbMetricStore;
        this.baseWriter = baseWriter;
        this.tsdbWriter = tsdbWriter;

        //This is used to find values for metrics till this lag intervals
        this.forcedLagIntervalMs = getForcedLagMillis(policyManager);
        this.metricsComputer = new SingleEntityMetricComputer(configStore, dataModel);
        // Both L2 network types are scanned; a metric listed for both is stored once, because the
        // multimap and the set drop duplicates.
        populateTypeMetricMap(dataModel.getMetricInfosForType(ObjectType.VXLAN_L2_NETWORK));
        populateTypeMetricMap(dataModel.getMetricInfosForType(ObjectType.VLAN_L2_NETWORK));
        logger.info("Layer2MetricComputer ObjectTypeToMetrics: " + objectTypeToMetrics);
    }

    /**
     * Converts the policy's value in minutes to milliseconds; with the default of 10 minutes this
     * is 10 × 60 × 1000 = 600,000.
     */
    @VisibleForTesting
    static long getForcedLagMillis(IPolicyManager policyManager) {
        // This is used to find values for metrics till this lag intervals
        return policyManager.getSystemValue(0,
                IPolicyManager.NAMESPACE.SAMZA.value,
                IPolicyManager.PROPERTY.L2_METRIC_FORCED_LAG_MINUTES.value,
                (long) DEFAULT_FORCED_LAG_MINUTES) * 60 * 1000;
    }

    /**
     * Rolls up the metrics of the entities participating in the given L2 network
     * from the stored bookmarks up to the lagged current time, writes them to the
     * metric store and advances the bookmarks.
     *
     * @param l2Mk modelKey for the L2, nonNull
     * @param now  timestamp to render the metrics, nullable (defaults to the current time)
     */
    public void compute(ModelKey l2Mk, Long now) {
        now = now != null ? now : Clock.instance().getCurrentTimeMillis();
        logger.info("L2NetworkMetrics start modelkey={} now={}", l2Mk, now);

        long timeStart = Clock.instance().getCurrentTimeMillis();
        // Declared outside the try so that the finally block can save whatever bookmarks were
        // advanced before a failure.
        Map<String, Long> bookmarks = null;
        try {
            bookmarks = Layer2MetricComputerHelper.readBookmarks(l2Mk, keyValStore, logger);

            Map<String, TimeSeriesFilter> metricTimeRanges = createMetricFilters(bookmarks, now);
            // If metricNames is empty, no filter exists, start stays at Long.MAX_VALUE and end at
            // Long.MIN_VALUE, so the end <= start check below returns early.
            long start = Long.MAX_VALUE;
            long end = Long.MIN_VALUE;

            // We want to query all metrics together - hence we need minimum start and max end
            for (TimeSeriesFilter filter : metricTimeRanges.values()) {
                start = Math.min(start, filter.startTime);
                end = Math.max(end, filter.endTime);
            }

            logger.info("L2NetworkMetrics start modelkey={} start={}, end={}", new Object[]{l2Mk, start, end});

            // This also happens when every bookmark sits at or past the lagged end. With bookmark
            // b, the window starts at b + 300,000 and ends at end + 1, which leaves it empty once
            // b >= end - 299,999.
            if (end <= start) {
                logger.warn("nothing to do at {}. bookmarks={}", now, bookmarks);
                return;
            }

            // The L2 network's key, under which every rolled-up point is stored and logged.
            ConfigKey l2Ckey = new ConfigKey(l2Mk.getCustomerId(), l2Mk.getObjectType(), l2Mk.getObjectId());

            // list<Pair<Long, Set<ModelKey>>>
            List<Pair<Long, Set<ModelKey>>> l2InterfacesTS = Layer2MetricComputerHelper.getL2TimeSeries(l2Mk, start, end, configStore).get();
            if (l2InterfacesTS.size() == 0) {
                logger.warn("no ts for L2={} start={} end={}", l2Mk, start, end);
                return;
            }

            for (ObjectType otype : objectTypeToMetrics.keySet()) {
                long rollupStart = Clock.instance().getCurrentTimeMillis();

                // First we fetch entities that participate in
                //    computation of metric for this otype across TS for L2 network
                NavigableMap<Long, Iterable<ModelKey>> entityTS = Layer2MetricComputerHelper.getEntityTSForL2TS(l2InterfacesTS, l2Mk, otype, configStore).get();
                Set<ModelKey> entities = Sets.newHashSet();
                long earliestEntitiesTS = Long.MAX_VALUE;

                // We flatten this to get a mapping from all entities that participate in this computation
                //    so that we can get metrics in one query
                for (long ts : entityTS.keySet()) {
                    Iterables.addAll(entities, entityTS.get(ts));
                    earliestEntitiesTS = Math.min(earliestEntitiesTS, ts);
                }

                if (entities.size() == 0) {
                    logger.error("no entities in L2={} start={} end={}", l2Mk, start, end);
                    // Only this entity type is skipped; the other types in the loop are still
                    // processed.
                    continue;
                }

                // Get Metrics for the entities from TSDB using fanout querying in parallel
                // Create a single query for all entities together in a metric and launch queries in parallel
                // Wait for all of them to finish = futureList
                // When all queries finish, then use the FloorKeys of entityTS to find matching metric Ts
                // Find rollup function and reduce value for each metric ts

                logger.info("ModelKey={} EntityCount={} MetricQueryCount={}",
                        new Object[]{l2Mk, entities.size(), entities.size() * metricNames.size()});
                // Latest step per metric that may be settled. It is concurrent because query
                // callbacks and the loop below both write to it, and it is fresh for each entity
                // type.
                final ConcurrentHashMap<String, Long> bookmarkAdvances = new ConcurrentHashMap<String, Long>();
                List<ListenableFuture<Pair<String, List<MetricPoint>>>> allMetricFutures = Lists.newArrayList();

                for (String metName : objectTypeToMetrics.get(otype)) {

                    final TimeSeriesFilter tsf = metricTimeRanges.get(metName);
                    // Final copy so the anonymous callback can capture this type's earliest
                    // membership timestamp.
                    final long finalEarliestEntitiesTS = earliestEntitiesTS;

                    // Get metrics from TSDB (all entities per metric in a single query) and attach a function
                    // to compute this metric on those time points
                    ListenableFuture<Map<ModelKey, Map<Long, MetricPoint>>> metrics = Layer2MetricComputerHelper.getMetrics(metName, entities, tsf,
                            tsdbMetricStore.getBaseStore(), logger);

                    // The callback runs when this metric's query completes, turning the per-entity
                    // points into the L2's step-by-step points.
                    allMetricFutures.add(Futures.transform(metrics, new Function<Map<ModelKey, Map<Long, MetricPoint>>, Pair<String, List<MetricPoint>>>() {

                        @Override
                        @Nullable
                        public Pair<String, List<MetricPoint>> apply(@Nullable Map<ModelKey, Map<Long, MetricPoint>> metricMap) {
                            if (metricMap == null) {
                                // A null result is treated as no data, so every participant counts
                                // as missing at every step.
                                metricMap = Collections.emptyMap();
                            }

                            // Compute rollup
                            RollupType rollupType = dataModel.getMetricInfo(metName).getMetricDetails().getRollupType();

                            List<MetricPoint> mps = Lists.newArrayList();

                            // Start at the later of the query start and the earliest entity timestamp
                            long tsStart = MetricCommonUtils.upperAlign(Math.max(tsf.startTime, finalEarliestEntitiesTS), MetricResolution.Interval.FIVE_MINUTES.seconds);
                            for (long t = tsStart; t < tsf.endTime; t += MetricResolution.Interval.FIVE_MINUTES.seconds * 1000) {

                                // Returns the latest membership snapshot at or before t, or null
                                // if t precedes all of them.
                                Map.Entry<Long, Iterable<ModelKey>> participatingEntities = entityTS.floorEntry(t);
                                if (participatingEntities == null) {
                                    logger.warn("L2 ModelKey={} non-existent at ts={}", l2Ckey, t);
                                } else {

                                    // Lag is measured in Intervals/5m Multiples
                                    int startLaggingBy = (int) ((tsf.endTime - t) / (MetricResolution.Interval.FIVE_MINUTES.seconds * 1000));
                                    Pair<MetricPoint, Boolean> pointAndAdvance = computeMetric(participatingEntities.getValue(), metricMap, t, rollupType, startLaggingBy);
                                    MetricPoint metricPoint = pointAndAdvance.getLeft();
                                    boolean bookmarkAdvance = pointAndAdvance.getRight();

                                    if (metricPoint != null) {
                                        mps.add(metricPoint);
                                    } else {
                                        logger.debug("unable to compute metric={} for L2={} at ts={}; start={} end={} advance={}",
                                                new Object[]{metName, l2Ckey, t, tsStart, tsf.endTime, bookmarkAdvance});
                                    }

                                    if (bookmarkAdvance) {
                                        // Here this is the anonymous callback, one per metric, and
                                        // each callback writes only its own metric's key; the
                                        // check-then-put keeps the larger step. A denied earlier
                                        // step does not stop a later allowed step from being
                                        // recorded.
                                        synchronized (this) {
                                            if (!bookmarkAdvances.containsKey(metName) || bookmarkAdvances.get(metName) < t) {
                                                bookmarkAdvances.put(metName, t);
                                            }
                                        }
                                    }
                                }
                            }
                            return Pair.of(metName, mps);
                        }
                    }));
                }

                // Wait till all metric computation finishes and then push to the Metric Store
                int countOrigMetrics = 0;
                int countMetrics = 0;
                // successfulAsList yields null for failed queries instead of failing, so those
                // metrics are skipped and their bookmarks stay where they were.
                List<Pair<String, List<MetricPoint>>> computedMetrics = Futures.successfulAsList(allMetricFutures).get();
                if (computedMetrics != null) {
                    for (Pair<String, List<MetricPoint>> metricSeries : computedMetrics) {
                        if (metricSeries == null) {
                            continue;
                        }

                        String metricName = metricSeries.getLeft();
                        for (MetricPoint point : metricSeries.getRight()) {
                            countOrigMetrics++;
                            // Points are added under the L2 key rather than the member entity's
                            // key.
                            metricsComputer.addMetric(l2Ckey, metricName, point);
                        }
                    }
                }

                //Now compute the metrics using the SingleEntityMetricComputer
                //This will add the metrics internally.
                List<Triple<ConfigKey, String, MetricPoint>> allMetrics = metricsComputer.getAllMetricPointsAndReset();

                // Now that we have all reduced values for all underlay metrics, compute reduced value for
                // metrics with computation and add this to bookmark advances
                for (Triple<ConfigKey, String, MetricPoint> metricPoint : allMetrics) {
                    String metricName = metricPoint.getSecond();
                    MetricInfo mi = dataModel.getMetricInfo(metricName);

                    // Only metrics that have a computation are checked here; raw metrics got their
                    // advance in the callbacks.
                    if (!mi.hasComputation()) continue;

                    // Starts true, so a computation that has no METRIC inputs advances whenever
                    // its point exists. Otherwise every input metric must already have advanced to
                    // at least t. For example, if A has advanced to t and B has no entry, a metric
                    // computed from A and B does not advance. Only entries already recorded in
                    // this loop or in the callbacks count.
                    boolean advance = true;
                    long t = metricPoint.getThird().timeInstant;

                    for (Spec spec : mi.getComputation().getSpecList()) {
                        for (ValueSelector valSpec : spec.getValueList()) {
                            if (valSpec.getValueType() == ValueType.METRIC && valSpec.hasMetricName()) {
                                String met = valSpec.getMetricName();
                                advance = advance && bookmarkAdvances.containsKey(met)
                                        && bookmarkAdvances.get(met) >= t;
                            }
                        }
                    }

                    if (advance && (!bookmarkAdvances.containsKey(metricName) || bookmarkAdvances.get(metricName) < t)) {
                        bookmarkAdvances.put(metricName, t);
                    }
                }

                // Write back computed metrics and all previous metrics to the metric store
                for (Triple<ConfigKey, String, MetricPoint> metricTriple : allMetrics) {
                    countMetrics++;
                    String metricName = metricTriple.getSecond();
                    ConfigKey key = metricTriple.getFirst();
                    MetricPoint metricPoint = metricTriple.getThird();

                    // Points at or before the metric's advance go to the TSDB writer, and all
                    // others go to the base writer; each writer gets its own pair of boolean
                    // flags.
                    if (bookmarkAdvances.containsKey(metricName) && bookmarkAdvances.get(metricName) >= metricPoint.timeInstant) {
                        tsdbWriter.addMetric(key.customerId, key.objectType, key.objectId, MetricRegistry.getNumericId(metricName),
                                metricPoint.timeInstant, metricPoint.resolutionSecs, metricPoint.value, false, true);
                    } else {
                        baseWriter.addMetric(key.customerId, key.objectType, key.objectId, MetricRegistry.getNumericId(metricName),
                                metricPoint.timeInstant, metricPoint.resolutionSecs, metricPoint.value, true, false);
                    }
                }

                // Advances are merged into the bookmark map with max, so no bookmark moves
                // backward.
                for (String metName : bookmarkAdvances.keySet()) {
                    incBookmark(bookmarks, metName, bookmarkAdvances.get(metName));
                }
                CommonUtils.perfLog(logger, "L2MetricsRollup", rollupStart);

                logger.info("L2 ModelKey={} countOrigMetrics={} countMetrics={}", new Object[]{l2Mk, countOrigMetrics, countMetrics});
            }
        } catch (Exception e) {
            String err = String.format(
                    "error during computation of L2 Metrics ModelKey=%s err=%s",
                    l2Mk, e.getMessage());
            logger.error(err, e);
            // Runtime exceptions are rethrown unchanged; checked ones are wrapped with the
            // formatted message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(err, e);
        } finally {
            // Failures while saving bookmarks are logged, not rethrown

            try {
                // Runs on success, early return and failure alike, so advances from entity types
                // finished before an error are kept.
                Layer2MetricComputerHelper.saveBookmarks(l2Mk, bookmarks, keyValStore, logger);
            } catch (Exception e) {
                final String msg = String.format("Error while L2 metric computation for [%s] [%s]", l2Mk, e.getMessage());
                logger.error(msg, e);
            }
            CommonUtils.perfLog(logger, "computeL2Metrics", timeStart);
        }
    }

    void flush() throws Exception {
        // If the TSDB flush throws, the base writer is not flushed.
        tsdbWriter.flush();
        baseWriter.flush();
    }

    /**
     * Metrics whose computation lists an L2 network type or OBJECT are skipped. Of the rest, only
     * the net group is rolled up, with VNIC as the source type; every other group is logged and
     * left out.
     */
    private void populateTypeMetricMap(Set<MetricInfo> metInfoSet) {
        for (MetricInfo m : metInfoSet) {
            if (m.hasComputation()) {
                boolean l2MetricComputationAvailable = false;
                for (Spec spec : m.getComputation().getSpecList()) {
                    for (ObjectType ot : spec.getObjectTypeList()) {
                        if (ot == ObjectType.VXLAN_L2_NETWORK
                                || ot == ObjectType.VLAN_L2_NETWORK
                                || ot == ObjectType.OBJECT) {
                            l2MetricComputationAvailable = true;
                            // This break leaves only the inner loop, but once the flag is set the
                            // metric is skipped anyway.
                            break;
                        }
                    }
                }
                if (l2MetricComputationAvailable) continue;
            }

            MetricDetails.Group group = m.getMetricDetails().getGroup();

            switch (group) {
                case net:
                    objectTypeToMetrics.put(ObjectType.VNIC, m.getCanonicalName());
                    metricNames.add(m.getCanonicalName());
                    break;
                default:
                    logger.warn("Unsupported metric group: " + group);
                    break;
            }
        }
    }

    /**
     * Given the entities at a timestamp, reduces their values of the metric for that
     * timestamp
     *
     * @param laggingBy Lag is measured in Intervals/5m Multiples
     * @return Pair of the reduced metric point (null if none could be computed) and
     * whether the bookmark may advance past this timestamp
     */
    private Pair<MetricPoint, Boolean> computeMetric(final Iterable<ModelKey> participatingEntities,
                                                     final Map<ModelKey, Map<Long, MetricPoint>> modelKeyMetrics, long time, RollupType rollupType, int laggingBy) {
        // Average rollups are reduced as sums, so an averaged metric's L2 value is the total
        // across its members.
        if (rollupType == RollupType.average) {
            rollupType = RollupType.summation;
        }

        SeriesReducer reducer = new SeriesReducer(rollupType);
        List<ModelKey> missingMetricEntities = Lists.newArrayList();

        for (ModelKey entity : participatingEntities) {
            // An entity counts as missing if it has no series at all or has no point exactly at
            // this step.
            if (!modelKeyMetrics.containsKey(entity) || !modelKeyMetrics.get(entity).containsKey(time)) {
                missingMetricEntities.add(entity);
            } else {
                reducer.addPoint(modelKeyMetrics.get(entity).get(time));
            }
        }

        // For example, 2 of 5 missing gives 0.4, which allows an advance. An empty participant set
        // gives 0/0 = NaN; NaN > 0.50 is false, so the advance is allowed.
        double errorFract = 1.0 * missingMetricEntities.size() / Iterables.size(participatingEntities);
        boolean forceAdvance = laggingBy >= MAX_ALLOWED_BOOKMARK_LAG_INTERVALS;
        boolean highErrorRate = errorFract > MISSING_METRIC_TOLERANCE_PCT;
        boolean advance = forceAdvance || !highErrorRate;

        // An absent result yields a null point while the advance flag still stands, so a step with
        // no data can be settled once it is forced.
        Optional<Double> result = reducer.get(MetricResolution.Interval.FIVE_MINUTES.seconds);
        if (result.isPresent()) {
            // The reduced value is rounded up before truncation to long; for example, 12.3 is
            // stored as 13.
            return Pair.of(new MetricPoint(time, (long) Math.ceil(result.get()), MetricResolution.Interval.FIVE_MINUTES.seconds), advance);
        } else {
            return Pair.of(null, advance);
        }
    }

    private Map<String, TimeSeriesFilter> createMetricFilters(Map<String, Long> bookmarks, long now) {
        Map<String, TimeSeriesFilter> tsMap = Maps.newHashMap();
        // 24 × 300 × 1000 = 7,200,000 ms, a two-hour cap on each window.
        final long maxLagAllowed = MAX_ALLOWED_BOOKMARK_LAG_INTERVALS * MetricResolution.Interval.FIVE_MINUTES.seconds * 1000;

        for (String metricName : metricNames) {
            // We deliberately lag behind the current ts, hence "end" gets lowered
            final long end = MetricCommonUtils.lowerAlign(now, MetricResolution.Interval.FIVE_MINUTES.seconds) - forcedLagIntervalMs;
            // Resumes one interval after the bookmark; a metric without a bookmark looks back the
            // full two hours.
            long start = bookmarks.containsKey(metricName) ? bookmarks.get(metricName) + MetricResolution.Interval.FIVE_MINUTES.seconds * 1000 : (end - maxLagAllowed);
            // Clamps the window to two hours, so data older than that behind a stale bookmark is
            // never read.
            if (end - start > maxLagAllowed) {
                start = end - maxLagAllowed;
            }

            // The end is made exclusive by adding 1, so the aligned end step is still queried and
            // computed.
            tsMap.put(metricName, new TimeSeriesFilter(start, end + 1));
        }

        return tsMap;
    }

    private void incBookmark(Map<String, Long> bookmarks, String metricName, long ts) {
        // Inserts the bookmark if it is absent and otherwise keeps the larger value; the map must
        // be mutable.
        bookmarks.merge(metricName, ts, Math::max);
    }
}
