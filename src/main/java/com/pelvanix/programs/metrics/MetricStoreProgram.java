/*
 * Stores performance and custom metric points from incoming self-describing messages into a TSDB
 * writer and runs threshold rules on them, returning whatever messages those rules produce.
 * execute parses each payload either as a custom metric batch or as a performance batch.
 * Performance batches are grouped by aligned timestamp, config key and metric name, and flow
 * metrics may be filtered by a lease first. Both paths meet in processMetricPoints, which adds
 * derived metrics, writes the points, updates a staleness histogram and runs the threshold rules.
 * doStart must run before execute, because it creates every collaborator. checkpoint saves
 * staleness data and forces the writer to flush.
 */
package com.pelvanix.programs.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Snapshot;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.pelvanix.common.CustomMetricBatch;
import com.pelvanix.common.utils.CallableExecutor;
import com.pelvanix.common.utils.CallableExecutorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.ExecutionResult;
import com.pelvanix.common.utils.LogEveryN;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.grid.sdmgraph.SDMExceptionTranslator;
import com.pelvanix.grid.task.MetricSdmStalenessUtils;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.metricseval.SingleEntityMetricComputer;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PerformanceMetric;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.TimeSeries;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.ProcessorUtils;
import com.pelvanix.programs.flow.FlowLeaser;
import com.pelvanix.programs.threshold.ThresholdConfigLoader;
import com.pelvanix.programs.threshold.ThresholdDetector;
import com.pelvanix.programs.utils.VCenterMetricGuidHelper;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.metrics.TsdbMetricStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.util.Triple;

/**
 * Stores metrics in the MetricStore
 * Exposes health metrics to datadog from {@link PelvanixMetrics} (flush_time, organize_batch_time, organize_batch)
 * In addition to writing points to MetricStore, it also manages thresholds for each new metric points by
 * delegating the logic to {@link ThresholdDetector}.
 *
 */
@SuppressWarnings("Duplicates")
public class MetricStoreProgram extends BaseSDMProcessor {

    /**
     * Used for the per-batch summary lines, so those go through LogEveryN instead of the plain
     * logger.
     */
    private final LogEveryN logEveryN = new LogEveryN(1000, logger);

    /**
     * How long it takes to organize batches of metrics
     */
    private static final String ORGANIZE_BATCH_TIME = PelvanixMetrics.createMetricName(MetricStoreProgram.class, "organize_batch_time");

    /**
     * How long it takes to organize metrics by tag
     * This is very similar to ORGANIZE_BATCH_TIME but is a histogram so we can get distribution of time spent
     * It is tagged with the metric sdm type, so you can see which type of metric sdm took the longest
     */
    private static final String ORGANIZE_BATCH = PelvanixMetrics.createMetricName(MetricStoreProgram.class, "organize_batch");


    /**
     * How long it takes to flush metrics to the metric store (includes the database)
     */
    private static final String FLUSH_TIME = PelvanixMetrics.createMetricName(MetricStoreProgram.class, "flush_time");

    /** cumulative stats fot the processor (used for DD reporting) */
    private static final String DERIVED_METRIC_TIME = "derived_metric_time";
    /**
     * Along with DERIVED_METRIC_TIME and the three names below, this is a key into statsCache.
     * incrementCounter turns it into a full metric name with createMetricName when it registers
     * the gauge.
     */
    private static final String STORE_PHASE_TIME = "store_phase_time";
    private static final String THRESHOLD_TIME = "threshold_time";
    private static final String PREPROCESS_TIME = "preprocess_time";
    private static final String NEGATIVE_POINTS = "negative_points";

    /**
     * doStart gives the histogram with this name a per-partition tag.
     */
    private static final String MSG_STALENESS_METRIC_NAME = PelvanixMetrics.createMetricName(MetricStoreProgram.class, "metric_sdm_staleness");

    /**
     * Adds up the nanoseconds checkpoint spends writing staleness data and flushing the writer.
     */
    private final Counter flushTime = PelvanixMetrics.counter(FLUSH_TIME, PelvanixMetrics.DD_REPORTER);

    /**
     * Maps counter name to SDM type to running total. Each AtomicLong is registered as a gauge
     * once, when incrementCounter creates it, so the gauge always reads the live total.
     */
    private Map<String, Map<String, AtomicLong>> statsCache = new HashMap<>();

    /**
     * Updated once for each point handed to the writer in processMetricPoints, and read as a
     * snapshot in writePartitionStaleness.
     */
    private Histogram sdmStalenessHisto;

    /** flow metric regex pattern */
    final static Pattern FLOW_KEY_REGEX = Pattern.compile("\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\](\\-\\[([^\\]\\[]+)\\])?");

    /**
     * Receives the raw points of one call and hands back the expanded list, which includes derived
     * metrics (see doComputations).
     */
    private SingleEntityMetricComputer metricComputer;

    /**
     * Built in doStart from the threshold rules loaded out of the data model. It checks every
     * computed point, including temporary metrics that are never written.
     */
    private ThresholdDetector thresholdDetector;

    /**
     * Decides whether realtime flow points for a source/destination IP pair may be stored (see
     * transformMetrics).
     */
    private FlowLeaser flowLeaser;
    /**
     * Filled in processMetricPoints and flushed on every checkpoint.
     */
    private TsdbMetricStore.Writer writer;
    /** the helper which can provide configKeys, objects and MOR->Id Mappings */
    private ConfigKeyHelper configKeyHelper;

    /**
     * Creates nothing; every collaborator is built in doStart once the base class fields it needs
     * are available.
     */
    public MetricStoreProgram() {
    }

    /**
     * Opens the TSDB writer under a reporter id derived from the partition, then builds the
     * computer, detector, leaser, histogram and config key helper. Any failure is logged and
     * rethrown unchecked, so the processor never starts half built.
     */
    @Override
    public final boolean doStart() {
        try {
            TsdbMetricStore tsdbMetricStore = MetricStoreFactory.getInstance().getOrCreateTsdbMetricStore(metricStoreType, policyManager);
            writer = tsdbMetricStore.writer(ProcessorUtils.getReporterId(partitionId));

            metricComputer = new SingleEntityMetricComputer(configStore, dataModel);
            thresholdDetector = new ThresholdDetector(ThresholdConfigLoader.getThresholdRules(dataModel),
                    policyManager, configStore, dataModel, sdmProcessorInstanceId, MetricCommonUtils.getRollupCacheSize(policyManager));

            flowLeaser = FlowLeaser.get();
            sdmStalenessHisto = PelvanixMetrics.histogram(MSG_STALENESS_METRIC_NAME, PelvanixMetrics.DD_REPORTER,
                    new String[] {"partitionid", String.valueOf(partitionId)});
            configKeyHelper = new ConfigKeyHelper(configStore, dataModel, VCenterMetricGuidHelper.get(configStore));
            return true;
        } catch (Exception e) {
            logger.error("Error initializing metric store; error = {}", e.getMessage());
            throw Throwables.propagate(e);
        }
    }

    /**
     * Does the real work inside a callable run by a CallableExecutor. A failure captured in the
     * result is logged and turned into a single error SDM by SDMExceptionTranslator instead of
     * being thrown. Only an ExecutionException from the executor call itself reaches the caller,
     * as a RuntimeException. An input that yields no output messages gives Optional.absent().
     */
    @Override
    public final Optional<ImmutableList<SelfDescribingMessageDO>> execute(final SelfDescribingMessageDO inputSDM) {
        int cid = inputSDM.getCustomerId();
        Callable<Optional<ImmutableList<SelfDescribingMessageDO>>> callable = () -> {
            List<SelfDescribingMessageDO> outSDMs = Lists.newArrayList();

            // optimization purposes - the helper try to prefetch'em if necessary
            if (inputSDM.getType().endsWith("flow.metric")) {
                // Runs once per SDM, before the payload loop, so the per-metric config key lookups
                // in organize can use the prefetched flow object ids.
                configKeyHelper.prefetchFlowOids(inputSDM, cid);
            }

            for (ByteString payload : inputSDM.getPayloadsList()) {
                List<SelfDescribingMessageDO> sdms;

                // Only this exact type string is parsed as a CustomMetricBatch; every other type,
                // flow metrics included, is parsed as a PerformanceMetricBatch.
                if("com.pelvanix.core.custom.metric".equals(inputSDM.getType())){
                    CustomMetricBatch metricBatch = CustomMetricBatch.parseFrom(payload.toByteArray());
                    sdms = processVrniCustomMetricBatch(metricBatch);
                }
                else {
                    PerformanceMetricBatch batch = PerformanceMetricBatch.parseFrom(payload.toByteArray());
                    sdms = processMetricBatch(batch, cid, inputSDM.getType(),
                        inputSDM.getCollectorIID(), inputSDM.getTimestamp());
                }
                // Messages from all payloads are merged into one list, so one input SDM yields at
                // most one output list.
                outSDMs.addAll(sdms);
            }

            if (outSDMs.size() > 0) {
                return Optional.of(ImmutableList.copyOf(outSDMs));
            } else {
                return Optional.absent();
            }
        };

        CallableExecutorBuilder<Optional<ImmutableList<SelfDescribingMessageDO>>> builder = CallableExecutorBuilder.newBuilder();
        CallableExecutor<Optional<ImmutableList<SelfDescribingMessageDO>>> executor = builder.build();

        try {
            ExecutionResult<Optional<ImmutableList<SelfDescribingMessageDO>>> result = executor.call(callable);
            if (result.hasException()) {
                Throwable cause = result.getExceptionCause();
                String msg = String.format("Process Error : [%s] instance [%s] input SDM [%s]",
                        cause.getMessage(), sdmProcessorInstanceId, inputSDM.getType());
                logger.error(msg, cause);
                SelfDescribingMessageDO errorSdm = SDMExceptionTranslator.translate(sdmProcessorInstanceId, cause, msg, cid);
                return Optional.of(ImmutableList.of(errorSdm));
            } else {
                return result.get();
            }
        } catch (ExecutionException e) {
            logger.error("Cannot Handle : Error " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Does nothing when the config store has no key-value store. Otherwise it writes a snapshot of
     * the staleness histogram for this partition.
     */
    private void writePartitionStaleness() {

        ConfigStore.KeyValueStore keyValStore = configStore.getKeyValStore();
        if(Objects.isNull(keyValStore))
            return;

        Snapshot snapshot = sdmStalenessHisto.getSnapshot();
        MetricSdmStalenessUtils.writeStalenessStats(keyValStore, snapshot, partitionId);
    }

    /** Stores the points of a custom metric batch; stats are tracked under object type 832 */
    private List<SelfDescribingMessageDO> processVrniCustomMetricBatch(CustomMetricBatch metricBatch) {
        // An empty batch returns an empty list early, so no stats are tracked and no log line is
        // written for it.
        if(metricBatch.getPointsCount() == 0){
            return Lists.newArrayList();
        }

        try {
            MetricStoreStats stats = new MetricStoreStats();

            long orgBatchStart =  System.nanoTime();
            // The helper resolves config keys and builds the points, and that work is timed as the
            // organize phase, like organize() on the performance path.
            List<Triple<ConfigKey, String, MetricStore.MetricPoint>> points = VrniMetricHelper.getCustomMetricPoints(configStore, metricBatch, dataModel);
            stats.organizeBatchTime += System.nanoTime() - orgBatchStart;

            logger.info("Processing number custom metric points: {}", points.size());

            // Used only in the log line below; the batch timestamp is aligned to the batch
            // resolution so it matches the stored point times.
            long ts = MetricCommonUtils.upperAlign(metricBatch.getTimestamp(), metricBatch.getResolution());

            List<SelfDescribingMessageDO> processingOut = processMetricPoints(points, stats);
            logEveryN.info("Storing custom metric batch: ts={}, source={}, stats={}", ts, metricBatch.getSource(), stats);

            // The batch source fills the sdm tag, and the object type tag is fixed to the custom
            // metric type, because these points carry no batch-level object type.
            trackStats(stats, metricBatch.getSource(), String.valueOf(ObjectType.CUSTOM_METRIC_VALUE));
            return processingOut;
        } catch (Throwable e) {
            logger.error("Exception occurred while processing custom metrics batch", e);
            throw Throwables.propagate(e);
        }
    }


    /**
     * Organizes metrics by time, configKey, and metric type, then stores them and runs threshold checks
     *
     * @param batch PerformanceMetricBatch
     */
    private List<SelfDescribingMessageDO> processMetricBatch(PerformanceMetricBatch batch, int customerId, String sdmType, String collectorIID, long sdmTs) {

        // No metrics means no interval can be read at index 0, so the method returns before
        // reaching that line.
        if(batch.getPerformanceMetricsCount() == 0){
            return Lists.newArrayList();
        }

        try {

            // The first metric's interval is used for every metric in the batch, both to align
            // timestamps in organize and as the resolution of each MetricPoint.
            int interval = batch.getPerformanceMetrics(0).getInterval();
            long orgBatchStart = System.nanoTime();
            TreeMap<Long, Map<ConfigKey, Map<String, Long>>> organizedBatch = organize(batch, customerId, interval, collectorIID, sdmTs);

            MetricStoreStats stats = new MetricStoreStats();
            stats.organizeBatchTime += System.nanoTime() - orgBatchStart;

            //if timeseries=0 then organize() will fail to create timestamp so first entry(0) will be null
            //this logic has been added to not to fail with NPE
            if (organizedBatch.size() == 0) {
                logger.warn("not processing batch with no timeseries after organizedBatch " +
                        "managerType={} managerId={}, collectorId={} mor={}", batch.getManagerType(), batch.getManagerId(), batch.getCollectorId(), batch.getMor());
                return Collections.emptyList();
            }

            List<SelfDescribingMessageDO> outSdms = Lists.newArrayList();

            ConfigKey firstCfgKey = null;
            long firstTs = 0;
            int received = 0;
            // The TreeMap iterates in ascending time order. processMetricPoints runs once per
            // timestamp, so derived metrics and threshold checks only ever see points that share
            // one aligned time.
            for (long ts : organizedBatch.keySet()) {
                long preStart = System.nanoTime();

                if (firstTs == 0) firstTs = ts;

                List<Triple<ConfigKey, String, MetricStore.MetricPoint>> points = Lists.newArrayList();

                Map<ConfigKey, Map<String, Long>> pointsAtTs = organizedBatch.get(ts);
                for (ConfigKey configKey : pointsAtTs.keySet()) {


                    Map<String, Long> metrics = pointsAtTs.get(configKey);
                    for (String metricName : metrics.keySet()) {
                        // organize only checked MetricRegistry; a name the data model does not
                        // know is dropped here as well, before it reaches the computer.
                        MetricInfo metricInfo = dataModel.getMetricInfo(metricName);
                        if (metricInfo == null) {
                            logger.error("received unknown metric {} configKey={}. Ignoring it..", metricName, configKey);
                            continue;
                        }


                        long value = metrics.get(metricName);

                        logger.debug("npmd received batch metric {} configKey={}  value={}...", metricName, configKey, value);

                        // Points built here use the aligned timestamp, so several raw samples from
                        // the same slot have already been collapsed into one value.
                        MetricStore.MetricPoint mp = new MetricStore.MetricPoint(ts, value, interval);
                        points.add(new Triple<>(configKey, metricName, mp));
                        received++;
                        if (firstCfgKey == null) firstCfgKey = configKey;
                    }
                }
                stats.preprocessTime += System.nanoTime() - preStart;

                List<SelfDescribingMessageDO> processingOut = processMetricPoints(points, stats);
                outSdms.addAll(processingOut);
            }

            logEveryN.info("Storing metric batch: firstTs={}, ckey={}, manager_id={} manager_type={} mor={} received={} sdm={} stats={}", firstTs,
                    firstCfgKey, batch.getManagerId(), batch.getManagerType(), StringUtils.removeNewLines(batch.getMor().toString()), received, sdmType, stats);

            // The object type tag comes from the first config key of the earliest timestamp. Both
            // maps are non-empty here, because organize only creates an inner map when it stores a
            // value. When several keys share that timestamp, HashMap order decides which one is
            // used.
            trackStats(stats, sdmType, String.valueOf(organizedBatch.firstEntry().getValue().keySet().iterator().next().objectType));

            return outSdms;

        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Adds the five phase totals to per-SDM-type gauges and reports organize time to both a
     * counter and a histogram tagged with SDM type and object type. dataPoints and noDataPoints
     * appear only in the batch log line.
     */
    private void trackStats(MetricStoreStats stats, String sdmType, String ot) {

        // counters for DD report
        incrementCounter(PREPROCESS_TIME, sdmType, stats.preprocessTime);
        incrementCounter(DERIVED_METRIC_TIME, sdmType, stats.derivedMetricTime);
        incrementCounter(STORE_PHASE_TIME, sdmType, stats.storePhaseTime);
        incrementCounter(THRESHOLD_TIME, sdmType, stats.thresholdTime);
        incrementCounter(NEGATIVE_POINTS, sdmType, stats.negativePoints);

        PelvanixMetrics.counter(MetricStoreProgram.ORGANIZE_BATCH_TIME, PelvanixMetrics.DD_REPORTER,
                "sdm", sdmType,
                "ot", ot).inc(stats.organizeBatchTime);

        PelvanixMetrics.histogram(MetricStoreProgram.ORGANIZE_BATCH, PelvanixMetrics.DD_REPORTER,
                "sdm", sdmType,
                "ot", ot).update(stats.organizeBatchTime);

    }

    /**
     * Zero values are skipped, so a gauge is registered only when its first non-zero value
     * arrives. For example, incrementCounter(THRESHOLD_TIME, "x", 500) creates the inner map and
     * an AtomicLong, registers a gauge named after threshold_time with tag sdm=x, and sets it to
     * 500. A later call with 300 raises it to 800.
     */
    private void incrementCounter(String counterName, String sdmType, long value) {

        if (value == 0) return;

        Map<String, AtomicLong> countersBySdmType = statsCache.get(counterName);
        if (countersBySdmType == null) {
            countersBySdmType = new HashMap<>();
            statsCache.put(counterName, countersBySdmType);
        }

        AtomicLong counter = countersBySdmType.get(sdmType);
        if (counter == null) {
            counter = new AtomicLong(0);
            countersBySdmType.put(sdmType, counter);
            PelvanixMetrics.gauge(PelvanixMetrics.createMetricName(MetricStoreProgram.class, counterName),
                    counter::get,
                    PelvanixMetrics.DD_REPORTER,
                    "sdm", sdmType
            );
        }
        counter.addAndGet(value);
    }

    /**
     * Organizes a list of PerformanceMetrics in a performance metric batch. The metrics are:
     * - organized by time
     * - organize by the Mo Reference.
     * - Within each timestamp/mo ref within, now organize by the MetricName.
     *
     * @param batch A performance metric batch consists list of performance metric.
     */
    private TreeMap<Long, Map<ConfigKey, Map<String, Long>>> organize(PerformanceMetricBatch batch,
                                                                      int customerId,
                                                                      int interval,
                                                                      String collectorIID, long sdmTs) {
        // <ts, <configKey, <metric, value>>
        TreeMap<Long, Map<ConfigKey, Map<String, Long>>> ret = Maps.newTreeMap();
        // For a non-empty manager type other than VCManager and NSXManager, one config key is
        // resolved from the first metric and reused for the whole batch. Otherwise the loop
        // resolves the key again for each metric.
        ConfigKey configKey = null;
        String managerType =  batch.getManagerType();
        LeaseType leaseType = getLeaseType(batch);
        if(NullOrEmpty.isFalse(managerType, true)
                && !"VCManager".equals(managerType)
                && !"NSXManager".equals(managerType)) {
            // we expect the mid to exist - so it's a real problem unless it is a special case above.
            PerformanceMetric initialMetric = batch.getPerformanceMetricsCount()>0? batch.getPerformanceMetrics(0) : null;
            configKey = configKeyHelper.getCK(batch, customerId, initialMetric, collectorIID, sdmTs);
        }
        for (PerformanceMetric metric : batch.getPerformanceMetricsList()) {
            // let's get the configKey - that is the thing that might vary per metric (entity-wise, of course)!
            if(NullOrEmpty.isTrue(managerType, true)
                    || "VCManager".equals(managerType)
                    || "NSXManager".equals(managerType)){
                long vStart = System.nanoTime();
                configKey = configKeyHelper.getCK(batch, customerId, metric, collectorIID, sdmTs);
            }
            // for misc reasons the mid might not be there now - let's skip these metrics (typically VELOs)
            if(configKey == null) {
                // let's log the missing mid/guid, this is important
                logger.warn("ignoring metric sdm with unknown type/guid "+
                                " managerType={} managerId={}, collectorId={} mor={} metric={} instance={}",
                        batch.getManagerType(), batch.getManagerId(), batch.getCollectorId(), batch.getMor(), metric.getMetricName(), metric.getInstanceName());
                continue;
            }

            // The name is resolved with the key's object type, because flow and VeloCloud metrics
            // may carry a numeric id instead of a registered name.
            String metricName = getMetricName(metric, ObjectType.valueOf(configKey.objectType));
            if(NullOrEmpty.isTrue(metricName) || !MetricRegistry.ALL.containsKey(metricName)) {
                logger.warn("unknown metric {}", metricName);
                continue;
            }
            // For flow objects this may remove the data-carrying series when the lease is refused
            // (see transformMetrics).
            metric = transformMetrics(customerId, configKey.objectType, batch.getMor().getVal(), batch.getCollectorId(),
                    batch.getSrcLookupDomain(), batch.getDstLookupDomain(),  metric, leaseType);
            if(metric == null) continue;
            for (TimeSeries timeSeries : metric.getTimeSeriesList()) {
                // extract the long value
                long v = timeSeries.getLongValue();
                // Timestamp is represented in milliseconds.
                long t = MetricCommonUtils.upperAlign(timeSeries.getTimestamp(), interval);
                if (!ret.containsKey(t)) {
                    ret.put(t, Maps.<ConfigKey, Map<String, Long>>newHashMap());
                }

                Map<ConfigKey, Map<String, Long>> configKeyToInfo = ret.get(t);
                if(!configKeyToInfo.containsKey(configKey))
                    configKeyToInfo.put(configKey, Maps.<String, Long>newHashMap());

                // When two series of one metric land in the same slot for the same key, the later
                // one overwrites the earlier value.
                configKeyToInfo.get(configKey).put(metricName, v);
            }
        }
        return ret;
    }


    /**
     * A registered name is returned unchanged. For flow and VeloCloud object types, an
     * unregistered name is parsed as a MetricName number and converted to its registered string.
     * When parsing fails, the raw name is returned, and organize then rejects it as unknown. Other
     * object types always get the raw name back.
     */
    private String getMetricName(PerformanceMetric metric, ObjectType ot) {
        String metricName = metric.getMetricName();

        if (MetricRegistry.ALL.containsKey(metricName)) {
            return metricName;
        } else {

            try {
                if (ot == ObjectType.FLOW_INFO || ot == ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE
                        || ot == ObjectType.VELOCLOUD_EDGE || ot == ObjectType.VELOCLOUD_LINK) {
                    int id = Integer.parseInt(metric.getMetricName());
                    return MetricRegistry.toStr(MetricName.valueOf(id));
                }
            }
            catch(NumberFormatException e){
                logger.error("exception parsing flow metric",e);
                return metricName;
            }
        }
        return metricName;
    }


    /**
     * Applies the derived metric computation logic to the batch of metric points
     * @param rawPoints - List of event <cmpId, metricName, MetricPoint>
     * @return List of events after computing derived metrics.  The input gets expanded
     */
    private List<Triple<ConfigKey, String, MetricStore.MetricPoint>> doComputations(List<Triple<ConfigKey, String, MetricStore.MetricPoint>> rawPoints) {
        // add raw metrics first
        for (Triple<ConfigKey, String, MetricStore.MetricPoint> r : rawPoints) {
            metricComputer.addMetric(r.getFirst(), r.getSecond(), r.getThird());
        }
        return metricComputer.getAllMetricPointsAndReset();
    }



    private PerformanceMetric transformMetrics(int cid, int ot, String mor, int collectorId, int srcLookupDomain,
                                               int dstLookupDomain, PerformanceMetric metric, LeaseType leaseType) {
        // flow metric check
        if (ot == ObjectType.FLOW_INFO_VALUE) {
            // check if the key matches the pattern
            Matcher matcher = FLOW_KEY_REGEX.matcher(mor);
            if (matcher.matches()) {
                // A metric with nothing but NODATA values is returned before any lease is
                // requested, so empty flows never take up a lease.
                boolean dataPointsFound = false;
                for(TimeSeries ts : metric.getTimeSeriesList()){
                    if(!MetricCommonUtils.isNODATA(ts.getLongValue())){
                        dataPointsFound = true;
                        break;
                    }
                }

                if(!dataPointsFound)
                    return metric;

                // extract the srcip and dstip
                int srcIp = IpAddressUtils.ipToInt(matcher.group(1));
                int dstIp = IpAddressUtils.ipToInt(matcher.group(2));

                // The lookup domains are narrowed to char, and the weight comes from the batch's
                // lease type (see getLeaseType).
                boolean acquired = flowLeaser.acquire(cid, (char)srcLookupDomain,(char)dstLookupDomain, srcIp,  dstIp, collectorId, leaseType.weight);

                // if leasing failed,  we will not insert this realtime flow metrics in the database
                if(acquired){
                    return metric;
                }
                else {
                    // might have data.
                    List<TimeSeries> copy  = Lists.newArrayList(metric.getTimeSeriesList());
                    // will remove all the timeseries that contains the  data points.
                    boolean modified = false;
                    for(Iterator<TimeSeries> it = copy.iterator(); it.hasNext(); ) {
                        TimeSeries ts = it.next();
                        if(!MetricCommonUtils.isNODATA(ts.getLongValue())) {
                            it.remove();
                            modified = true;
                        }
                    }

                    if(modified) {
                        PerformanceMetric.Builder filtered = metric.toBuilder();
                        filtered.clearTimeSeries();
                        filtered.addAllTimeSeries(copy);
                        return filtered.build();
                    }
                    return metric;
                }
            }
        }
        return metric;
    }


    /**
     * Runs the base checkpoint first, then saves staleness data, then forces the writer to flush.
     * The returned messages are those of the base class, and flushTime covers both the staleness
     * write and the flush.
     */
    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
        Optional<ImmutableList<SelfDescribingMessageDO>> ret = super.checkpoint();

        // do a forced flush to tsdb
        long t = System.nanoTime();
        // do a checkpoint for partition staleness data
        writePartitionStaleness();        
        writer.flush();
        flushTime.inc(System.nanoTime() - t);
        return ret;
    }

    /**
     * Per-batch accumulator. The time fields hold nanoseconds from System.nanoTime differences,
     * and the int fields count points as processMetricPoints handles them.
     */
    private static class MetricStoreStats{
        long preprocessTime = 0;
        long thresholdTime = 0;
        long storePhaseTime = 0;
        long derivedMetricTime = 0;
        long organizeBatchTime = 0;
        int dataPoints = 0;
        int noDataPoints = 0;
        int negativePoints = 0;

        @Override
        public String toString() {
            return "MetricStoreStats{" +
                    "preprocessTime=" + preprocessTime +
                    ", thresholdTime=" + thresholdTime +
                    ", storePhaseTime=" + storePhaseTime +
                    ", derivedMetricTime=" + derivedMetricTime +
                    ", organizeBatchTime=" + organizeBatchTime +
                    ", dataPoints=" + dataPoints +
                    ", noDataPoints=" + noDataPoints +
                    ", negativePoints=" + negativePoints +
                    '}';
        }
    }

    /**
     * Works in three timed phases, in a fixed order: it computes derived metrics, writes each
     * eligible point, then runs thresholds on the full computed set. Every phase adds its time to
     * the caller's stats, so one stats object can gather several timestamp groups.
     */
    private List<SelfDescribingMessageDO> processMetricPoints(List<Triple<ConfigKey, String, MetricStore.MetricPoint>> points, MetricStoreStats stats)
        throws Exception {

        long computeStartTime = System.nanoTime();
        List<Triple<ConfigKey, String, MetricStore.MetricPoint>> computedPoints = doComputations(points);
        stats.derivedMetricTime += (System.nanoTime() - computeStartTime);

        long storePhaseStart = System.nanoTime();
        for (Triple<ConfigKey, String, MetricStore.MetricPoint> m : computedPoints) {
            MetricInfo metricInfo = dataModel.getMetricInfo(m.getSecond());
            // silently ignore - has been vetted out earlier -
            // we never need to write any temporary metrics to disk, but these can be sent to VProbes
            if (metricInfo.getTemporary()) {
                if (CommonUtils.rare(0.1)) logger.info("Ignoring the temporary metric:" + metricInfo);
                continue;
            }

            MetricStore.MetricPoint point = m.getThird();

            ConfigKey ck = m.getFirst();
            String metric = m.getSecond();
            // NODATA values are tested before the sign check, so they are counted and still
            // written. Any other negative value is counted and skipped without being written or
            // added to the staleness histogram.
            if (MetricCommonUtils.isNODATA(point.value)) {
                stats.noDataPoints += 1;
            } else {
                if (point.value < 0) {
                    if (CommonUtils.rare(0.1)) {
                        logger.error("Ignoring negative value={} for ck={}, metric:{}", point, ck, metric);
                    }
                    stats.negativePoints += 1;
                    continue;
                }

                stats.dataPoints += 1;
            }

            // Runs only for points that are about to be written, so skipped temporary and negative
            // points do not affect staleness.
            MetricSdmStalenessUtils.updateMetricStalenessInHisto(point, sdmStalenessHisto);
            // write it out so stored in db
            writer.addMetric(ck.customerId, ck.objectType, ck.objectId,
                    MetricRegistry.getNumericId(metric), point.timeInstant,
                    point.resolutionSecs, point.value,
                    true, true);
        }
        stats.storePhaseTime += (System.nanoTime() - storePhaseStart);

        // now thresholds!
        long thresholdStart = System.nanoTime();
        // Identical triples are merged before the threshold check, and negative points are
        // included because the set is built from computedPoints, not from what was written.
        Set<Triple<ConfigKey, String, MetricStore.MetricPoint>> thresholdTestSet = new HashSet<>(computedPoints);
        List<SelfDescribingMessageDO> outSdms = thresholdDetector.thresholdRuleChecks(thresholdTestSet);
        stats.thresholdTime += (System.nanoTime() - thresholdStart);

        return outSdms;
    }

    /**
     * A batch reported by VeloCloud gets STRONG even when it is also flagged sFlow-only. WEAK is
     * used only for sFlow-only batches, and every other batch gets MEDIUM.
     */
    private LeaseType getLeaseType(PerformanceMetricBatch batch) {
        if(batch.hasReportedByVeloCloud() && batch.getReportedByVeloCloud() == true){
            return LeaseType.STRONG;
        }
        else if(batch.hasIsOnlySflow() && batch.getIsOnlySflow() == true) {
            return LeaseType.WEAK;
        }
        else {
            return LeaseType.MEDIUM;
        }
    }

    /**
     * Each constant carries the weight handed to FlowLeaser.acquire: 10 for STRONG, 5 for MEDIUM
     * and 1 for WEAK.
     */
    private enum LeaseType {
        STRONG((char)10), MEDIUM((char)5), WEAK((char)1);
        private final char weight;

        LeaseType(char weight) {
            this.weight = weight;
        }
    }
}
