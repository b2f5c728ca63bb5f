/*
 * Turns raw per-vmknic network counter dumps, gathered per host, into interval metrics wrapped in
 * self-describing messages. execute parses the first payload into entity command records,
 * processDataRecords runs each host through processCommandRecord, and createMetricSDMs wraps each
 * non-empty host batch in one message keyed by the host. For each vmknic output, mapStats parses
 * the lines, and the previous counters come from a text-format bookmark kept in
 * vmknicStatsInfoMap. processStats then uses MetricsUtils to interpolate each counter to the
 * aligned time and turn the delta into 300-second points. The bookmark map lasts across execute
 * calls and is the only memory between messages, while customerId and currentTime are reset by
 * each execute call before the later steps read them.
 */
package com.pelvanix.programs.processor.metrics.vmware.vcenter;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.CommandOutput;
import com.pelvanix.model.EntitiesCommandRecord;
import com.pelvanix.model.EntityCommandRecord;
import com.pelvanix.model.KeyValue;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.PerformanceMetric;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.processor.metrics.MetricsUtils;
import com.pelvanix.programs.processor.stats.vmware.vcenter.VmknicStatsBookmark;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Process the VMKNIC stats and create vmknic metric sdm
// to be published to the metrics converter
public class HostVmknicStatsProcessor extends BaseSDMProcessor {
    // Host stats sdm max interval
    private static final int VMKNIC_STATS_SDM_MAX_INTERVAL_SECONDS = 6 * 60 * 60;

    /**
     * Serves as both the alignment step and the minimum gap before metrics are produced; points
     * are spaced 300 * 1000 = 300000 ms apart.
     */
    private static final int METRIC_INTERVAL_SECONDS = 300;

    /**
     * Accepts both CRLF and LF line endings, so "a: 1\r\nb: 2" splits into two lines with no
     * trailing carriage return.
     */
    private static final String NEW_LINE_REGEX = "\\r?\\n";

    // Mapping from input stat names to the names stored in the bookmark
    private static final Map<String, String> statsNameMap = new HashMap<>();

    // Mapping from bookmark name to metric names
    private static final Map<String, String> statsMetricNameMap;

    // The stat names stored in the bookmark
    private static final String PACKETS_RECV = "PktsRecv";
    /**
     * These strings are switch labels in both bookmark methods as well as map values, so each must
     * match exactly in all three places.
     */
    private static final String PAKCETS_SENT = "PktsSent";
    private static final String BYTES_RECV = "BytesRecv";
    private static final String BYTES_SENT = "BytesSent";
    private static final String BCAST_PACKETS_RECV = "BcastPktsRecv";
    private static final String BCAST_PACKETS_SENT = "BcastPktsSent";
    private static final String MCAST_PACKETS_RECV = "McastPktsRecv";
    private static final String MCAST_PACKETS_SENT = "McastPktsSent";
    private static final String UCAST_PACKETS_RECV = "UcasPktsRecv";
    private static final String UCAST_PACKETS_SENT = "UcastPktsSent";
    private static final String RECV_PACKETS_DROP = "RecvPktsDrop";
    private static final String SENT_PACKETS_DROP = "TransPktsDrop";

    // Parameters using which Metric is computed
    private int customerId;
    /**
     * Taken from the input message's timestamp in milliseconds; it is used as the outgoing message
     * timestamp and as the raw current time in counter interpolation.
     */
    private long currentTime;

    final private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the per vc, host and vmknic bookmark key, with values in protobuf text format;
     * nothing in this class removes entries, so each distinct vmknic keeps one entry for the life
     * of this instance.
     */
    private Map<String, String> vmknicStatsInfoMap = new HashMap<>();

    /**
     * In seconds, and compared against diffSecs; doStart may replace it from configuration.
     */
    private int sdmMaxInterval = VMKNIC_STATS_SDM_MAX_INTERVAL_SECONDS;

    static {
        // Keys must equal the names in the command output with all whitespace removed, case included. A new
        // stat needs an entry here, in statsMetricNameMap, and a case in both bookmark switches.
        statsNameMap.put("Packetsreceived", PACKETS_RECV);
        statsNameMap.put("Packetssent", PAKCETS_SENT);
        statsNameMap.put("Bytesreceived", BYTES_RECV);
        statsNameMap.put("Bytessent", BYTES_SENT);
        statsNameMap.put("Broadcastpacketsreceived", BCAST_PACKETS_RECV);
        statsNameMap.put("Broadcastpacketssent", BCAST_PACKETS_SENT);
        statsNameMap.put("Multicastpacketsreceived", MCAST_PACKETS_RECV);
        statsNameMap.put("Multicastpacketssent", MCAST_PACKETS_SENT);
        statsNameMap.put("Unicastpacketsreceived", UCAST_PACKETS_RECV);
        statsNameMap.put("Unicastpacketssent", UCAST_PACKETS_SENT);
        statsNameMap.put("Receivepacketsdropped", RECV_PACKETS_DROP);
        statsNameMap.put("Transmitpacketsdropped", SENT_PACKETS_DROP);

        // The metric info looked up by these names supplies the rollup type that
        // getPerformanceMetricCounterPoints switches on, so a name whose info has another rollup
        // type yields no metric.
        statsMetricNameMap = new HashMap<>();
        statsMetricNameMap.put(PACKETS_RECV, MetricRegistry.toStr(MetricName.net_packetsRx_delta_summation_number));
        statsMetricNameMap.put(PAKCETS_SENT, MetricRegistry.toStr(MetricName.net_packetsTx_delta_summation_number));
        statsMetricNameMap.put(BYTES_RECV, MetricRegistry.toStr(MetricName.net_received_rate_average_kiloBytesPerSecond));
        statsMetricNameMap.put(BYTES_SENT, MetricRegistry.toStr(MetricName.net_transmitted_rate_average_kiloBytesPerSecond));
        statsMetricNameMap.put(BCAST_PACKETS_RECV, MetricRegistry.toStr(MetricName.net_broadcastRx_delta_summation_number));
        statsMetricNameMap.put(BCAST_PACKETS_SENT, MetricRegistry.toStr(MetricName.net_broadcastTx_delta_summation_number));
        statsMetricNameMap.put(MCAST_PACKETS_RECV, MetricRegistry.toStr(MetricName.net_multicastRx_delta_summation_number));
        statsMetricNameMap.put(MCAST_PACKETS_SENT, MetricRegistry.toStr(MetricName.net_multicastTx_delta_summation_number));
        statsMetricNameMap.put(UCAST_PACKETS_RECV, MetricRegistry.toStr(MetricName.net_unicastRx_delta_summation_number));
        statsMetricNameMap.put(UCAST_PACKETS_SENT, MetricRegistry.toStr(MetricName.net_unicastTx_delta_summation_number));
        statsMetricNameMap.put(RECV_PACKETS_DROP, MetricRegistry.toStr(MetricName.net_droppedRx_delta_summation_number));
        statsMetricNameMap.put(SENT_PACKETS_DROP, MetricRegistry.toStr(MetricName.net_droppedTx_delta_summation_number));
    }


    // Read the vmknic stats from memory
    private String getCachedVmknicStatsInfo(String bookmarkKey) {
        // Returns null when this vmknic has never been seen, which sends the caller down the
        // first-time path.
        return vmknicStatsInfoMap.get(bookmarkKey);
    }

    // Write the vmknic stats into memory
    private void updateVmknicStatsInfoCache(String bookmarkKey, String vmknicStatsInfo) {
        // A null string is ignored, so the previously cached bookmark stays in place.
        if (vmknicStatsInfo != null) {
            vmknicStatsInfoMap.put(bookmarkKey, vmknicStatsInfo);
        }
    }

    // Returns the supported stat name for a given input name,
    // null if the name is not supported
    private String getSupportedStatName(String inputName) {
        // The input is a name with its whitespace stripped by mapStats, for example
        // "Packetsreceived"; unsupported names return null, and callers skip them.
        return statsNameMap.get(inputName);
    }

    // Returns the metric name corresponding to the stored stat name
    private String getMetricName(String statName) {
        // Returns null for a name missing from statsMetricNameMap; every value in statsNameMap is
        // a key here.
        return statsMetricNameMap.get(statName);
    }

    // Returns the value corresponding to the given stat name stored in the bookmark
    // return: BigInteger representation of the stat value,
    private BigInteger getValueFromBookmark(VmknicStatsBookmark bookmark, String statName) {

        // Each matching case overwrites this and the default throws, so the initial zero is never
        // returned.
        BigInteger value = BigInteger.ZERO;

        switch (statName) {
            case PACKETS_RECV: {
                value = BigInteger.valueOf(bookmark.getPktsRecv());
                break;
            }
            case PAKCETS_SENT: {
                value = BigInteger.valueOf(bookmark.getPktsSent());
                break;
            }
            case BYTES_RECV: {
                value = BigInteger.valueOf(bookmark.getBytesRecv());
                break;
            }
            case BYTES_SENT: {
                value = BigInteger.valueOf(bookmark.getBytesSent());
                break;
            }
            case BCAST_PACKETS_RECV: {
                value = BigInteger.valueOf(bookmark.getBcastPktsRecv());
                break;
            }
            case BCAST_PACKETS_SENT: {
                value = BigInteger.valueOf(bookmark.getBcastPktsSent());
                break;
            }
            case MCAST_PACKETS_RECV: {
                value = BigInteger.valueOf(bookmark.getMcastPktsRecv());
                break;
            }
            case MCAST_PACKETS_SENT: {
                value = BigInteger.valueOf(bookmark.getMcastPktsSent());
                break;
            }
            case UCAST_PACKETS_RECV: {
                value = BigInteger.valueOf(bookmark.getUcasPktsRecv());
                break;
            }
            case UCAST_PACKETS_SENT: {
                value = BigInteger.valueOf(bookmark.getUcastPktsSent());
                break;
            }
            case RECV_PACKETS_DROP: {
                value = BigInteger.valueOf(bookmark.getRecvPktsDrop());
                break;
            }
            case SENT_PACKETS_DROP: {
                value = BigInteger.valueOf(bookmark.getSentPktsDrop());
                break;
            }
            default: {
                String errMsg = String.format("Invalid stat name %s", statName);
                logger.error(errMsg);
                // Throwables.propagate wraps the checked Throwable in a RuntimeException and
                // throws it; processStats catches this and skips the stat.
                throw Throwables.propagate(new Throwable(errMsg));
            }
        }

        return value;
    }

    // Sets the value corresponding to the given stat name in the bookmark
    private void setValueInBookmark(VmknicStatsBookmark.Builder bookmark, String statName, BigInteger value) {
        switch (statName) {
            case PACKETS_RECV: {
                // longValue keeps only the low 64 bits, so a BigInteger outside the long range is
                // stored wrapped.
                bookmark.setPktsRecv(value.longValue());
                break;
            }
            case PAKCETS_SENT: {
                bookmark.setPktsSent(value.longValue());
                break;
            }
            case BYTES_RECV: {
                bookmark.setBytesRecv(value.longValue());
                break;
            }
            case BYTES_SENT: {
                bookmark.setBytesSent(value.longValue());
                break;
            }
            case BCAST_PACKETS_RECV: {
                bookmark.setBcastPktsRecv(value.longValue());
                break;
            }
            case BCAST_PACKETS_SENT: {
                bookmark.setBcastPktsSent(value.longValue());
                break;
            }
            case MCAST_PACKETS_RECV: {
                bookmark.setMcastPktsRecv(value.longValue());
                break;
            }
            case MCAST_PACKETS_SENT: {
                bookmark.setMcastPktsSent(value.longValue());
                break;
            }
            case UCAST_PACKETS_RECV: {
                bookmark.setUcasPktsRecv(value.longValue());
                break;
            }
            case UCAST_PACKETS_SENT: {
                bookmark.setUcastPktsSent(value.longValue());
                break;
            }
            case RECV_PACKETS_DROP: {
                bookmark.setRecvPktsDrop(value.longValue());
                break;
            }
            case SENT_PACKETS_DROP: {
                bookmark.setSentPktsDrop(value.longValue());
                break;
            }
            default: {
                // Unlike the getter, an unknown name is only logged and the builder is left
                // unchanged.
                logger.error("invalid stat name {}", statName);
                break;
            }
        }
    }

    @Override
    protected boolean doStart() {
        // The base start must succeed before the class property is read; a missing property keeps
        // the six-hour default.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        sdmMaxInterval =
                sdmProcessorClassConfig.getClassProperties().getInt("VMKNIC_STATS_SDM_MAX_INTERVAL_SECONDS",
                        VMKNIC_STATS_SDM_MAX_INTERVAL_SECONDS);
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {

        logger.info("VMKNIC stats message type {}", inputSDM.getType());
        // These fields are read later by processStats and createMetricSDMs, so they must be set
        // before processDataRecords runs.
        customerId = inputSDM.getCustomerId();
        currentTime = inputSDM.getTimestamp();

        // Only the first payload is read; any others are ignored.
        ByteString payload = inputSDM.getPayloads(0);
        EntitiesCommandRecord dataEntitiesRecord = CommonUtils.parseObject(payload.toByteArray(), EntitiesCommandRecord.class);
        List<EntityCommandRecord> commandRecords = dataEntitiesRecord.getEntitiesCommandRecords();

        // An empty record list returns early without touching any bookmark.
        if (NullOrEmpty.isTrue(commandRecords)) {
            logger.error("null data for entities command records");
            return Optional.absent();
        }

        // Extract VC IP Address
        String vcManagerId = CommonUtils.extractHostname(dataEntitiesRecord.getManagerId());
        // processDataRecords reads and updates the bookmark cache first; createMetricSDMs only
        // wraps its batches.
        List<SelfDescribingMessageDO> metricSdmsList = createMetricSDMs(processDataRecords(vcManagerId, commandRecords));

        // Absent is returned when no host produced metrics, for example on the first sighting of
        // every vmknic.
        if (NullOrEmpty.isFalse(metricSdmsList)) {
            logger.info("Generating vmknic metric sdms, count {}", metricSdmsList.size());
            return Optional.of(ImmutableList.copyOf(metricSdmsList));
        }

        return Optional.absent();
    }

    private List<SelfDescribingMessageDO> createMetricSDMs(List<PerformanceMetricBatch> performanceMetricBatches) {

        List<SelfDescribingMessageDO> metricSdmsList = Lists.newArrayList();

        for (PerformanceMetricBatch batch : performanceMetricBatches) {
            // A batch with no metrics produces no message.
            if (batch.getPerformanceMetricsList().size() > 0) {
                SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
                // The hash key is the host's MOR value, so all vmknics of one host go out in one
                // message under one key.
                sdmBuilder
                        .setTimestamp(currentTime)
                        .addAllPayloads(Lists.<ByteString>newArrayList(batch.toByteString()))
                        .setType("com.pelvanix.model.vmware.vcenter.VMKNIC.metric")
                        .setCustomerId(customerId)
                        .setSourceId(HostVmknicStatsProcessor.class.getSimpleName())
                        .setHashKey(batch.getMor().getVal());

                metricSdmsList.add(sdmBuilder.build());
                logger.debug("Creating vmknic metrics sdm for host {}", batch.getMor().getVal());
            }
        }
        return metricSdmsList;
    }

    // Process the vcenter data records, return a list of metrics sdms
    private List<PerformanceMetricBatch> processDataRecords(String vcManagerId, List<EntityCommandRecord> commandRecords) {

        List<PerformanceMetricBatch> perfMetricBatches = Lists.newArrayList();
        // Process each command record
        for (EntityCommandRecord entityCommandRecord : commandRecords) {
            // The entity id is used as the HostSystem MOR value and as part of every bookmark key.
            String hostMor = entityCommandRecord.getEntityId();
            PerformanceMetricBatch.Builder metricBatchBuilder = PerformanceMetricBatch.newBuilder();
            PerformanceMetricBatch performanceMetricBatch = processCommandRecord(vcManagerId, hostMor, entityCommandRecord);
            // A null here means the host was disconnected or its command was not fetched; its
            // bookmarks stay as they were.
            if (performanceMetricBatch == null) {
                logger.debug("Null performanceMetricBatch for host {} vc {}", hostMor, vcManagerId);
                continue;
            }
            metricBatchBuilder.mergeFrom(performanceMetricBatch);
            // Hosts whose outputs produced no metrics are dropped here, although
            // processCommandRecord may already have updated their bookmarks.
            if (metricBatchBuilder.getPerformanceMetricsCount() > 0) {
                metricBatchBuilder.setManagerId(vcManagerId);
                metricBatchBuilder.setManagerType("VCManager");
                metricBatchBuilder.setMor(ManagedObjectReferenceDO.newBuilder().setType("HostSystem").setVal(hostMor).build());
                perfMetricBatches.add(metricBatchBuilder.build());
                logger.debug("Creating vmknic metrics sdm for host {} vc {}", hostMor, vcManagerId);
            }
        }
        return perfMetricBatches;
    }

    // Process vmknic stats for the given host and vc manager id.
    // vmknic stats are read form the previous bookmarks stored in the cache.
    // Create vmknic stats by substracting corresponding stats from the current bookmarks
    private PerformanceMetricBatch processCommandRecord(String vcManagerId, String hostMor, EntityCommandRecord entityCommandRecord) {
        // Both flags must be true; otherwise no output of this host is read.
        if (!entityCommandRecord.isEntityConnected() || !entityCommandRecord.isCommandFetched()) {
            logger.debug("VMKNIC stats not fetched({}) or Host not connected{{}}", entityCommandRecord.isCommandFetched(),
                    entityCommandRecord.isEntityConnected());
            return null;
        }

        // All metric timestamps and stored lastSeenTs values use this aligned time rather than the
        // raw currentTime, which is why diffSecs is measured between aligned values.
        long alignedNow = MetricCommonUtils.lowerAlign(currentTime, METRIC_INTERVAL_SECONDS);
        PerformanceMetricBatch.Builder batch = PerformanceMetricBatch.newBuilder();

        for (CommandOutput commandOutput : entityCommandRecord.getOutputs()) {
            // Get the vmknic name
            String name = null;
            // The first VMKNIC_NAME parameter wins; an output without one is skipped entirely.
            for (KeyValue commandParams : commandOutput.getCommandParams()) {
                if (commandParams.getKey().equals("VMKNIC_NAME")) {
                    name = commandParams.getValue();
                    break;
                }
            }
            if (name == null) {
                continue;
            }

            // isCommandError returns a Boolean that may be null, and null counts as no error; on
            // error the bookmark is kept, so the next good run spans the gap.
            if (commandOutput.isCommandError() != null && commandOutput.isCommandError()) {
                logger.error("Error in VMKNIC {} stats, host {}, vc {}", name, hostMor, vcManagerId);
                continue;
            }

            // Get the existing bookmark for the vmknic
            String bookmarkKey = String.format("[%s]-[%s]-[%s]-stats-info", vcManagerId, hostMor, name);

            VmknicStatsBookmark.Builder storedstatBookmark = VmknicStatsBookmark.newBuilder();
            // Remains 0 when there is no stored bookmark; that value is used only in the debug log
            // below.
            long lastSeenTs = 0;
            String storedStatInfo = getCachedVmknicStatsInfo(bookmarkKey);
            if (NullOrEmpty.isFalse(storedStatInfo)) {
                try {
                    // TextFormat.merge parses the string produced by TextFormat.printToString
                    // below back into the builder.
                    TextFormat.merge(storedStatInfo, storedstatBookmark);
                } catch (Exception e) {
                    logger.error("Failed to parse the stored storedStatInfo {}: {}", storedStatInfo, e.getMessage());
                    // Propagate rethrows the failure, so it leaves this method and execute, and
                    // later outputs and hosts in the message are not processed.
                    Throwables.propagate(e);
                }
                lastSeenTs = storedstatBookmark.getLastSeenTs();
            } else {
                logger.info("No bookmark value found for vmknic {} stat key {}", name, bookmarkKey);
                storedstatBookmark.setLastSeenTs(alignedNow);
            }

            logger.debug("VMKNIC: After reading bookmark {}, last seen time {}, current time {}",
                    bookmarkKey, lastSeenTs, alignedNow);

            // Extract the stats
            String[] lines = commandOutput.getOutput().split(NEW_LINE_REGEX);
            // A map of whitespace-stripped stat names to trimmed values; unsupported names are
            // filtered later.
            Map<String, String> stats = mapStats(lines);

            // Stays null when less than one interval has passed or the output held no stats,
            // leaving the cached bookmark unchanged so the next run measures from the same
            // lastSeenTs.
            VmknicStatsBookmark latestStatBookmark = null;
            if (NullOrEmpty.isFalse(storedStatInfo)) {

                // Times are in milliseconds; for example, lastSeenTs 1200000 and alignedNow
                // 1800000 give 600 seconds, which meets the 300-second minimum.
                long diffSecs = (alignedNow - lastSeenTs) / 1000;
                if (diffSecs >= METRIC_INTERVAL_SECONDS && !stats.isEmpty()) {
                    // Process the metrics
                    Pair<List<PerformanceMetric>, VmknicStatsBookmark> metricInfo =
                            processStats(hostMor, name, stats, alignedNow, lastSeenTs, storedstatBookmark.build());
                    // Beyond sdmMaxInterval the metrics are computed but dropped, while the
                    // bookmark below still advances to alignedNow, so the next run starts fresh
                    // instead of spanning the long gap again.
                    if (diffSecs <= sdmMaxInterval) {
                        // Add the metrics to the output batch
                        batch.addAllPerformanceMetrics(metricInfo.getLeft());
                    } else {
                        logger.error("VMKNIC Stats sdm interval exceeded {} ms for host {}",
                                sdmMaxInterval, hostMor);
                    }
                    latestStatBookmark = metricInfo.getRight();
                }
            } else {
                // Process the stats for the first time,
                // i.e. fill up the bookmark, dont' generate metrics
                // since we need two values to generate one metric point
                latestStatBookmark = processStatsFirstTime(stats, alignedNow);
            }

            // Store the bookmarks info in the cache
            if (latestStatBookmark != null) {
                // Stored as text so that TextFormat.merge above can read it back on the next call.
                String bookmarkStr = TextFormat.printToString(latestStatBookmark);
                updateVmknicStatsInfoCache(bookmarkKey, bookmarkStr);
            }
        }
        // Never null here; the batch is empty when no vmknic produced metrics.
        return batch.build();
    }

    // Process the stats for the first time. i.e.
    // just fill up the bookmark, dont generate metrics as we need two values
    // to generate one metric point.
    private VmknicStatsBookmark processStatsFirstTime(Map<String, String> stats, long alignedNow) {
        // Holds only supported stats found in this output, so a stat missing now reads back as the
        // protobuf default 0 next time.
        VmknicStatsBookmark.Builder latestStatBookmark = VmknicStatsBookmark.newBuilder();

        // Process each stat value in a loop
        for (Map.Entry<String, String> stat : stats.entrySet()) {
            // Get the stat name supported by the sdm processor
            String statName = getSupportedStatName(stat.getKey());

            if (statName == null) {
                continue;
            }

            // Long.valueOf throws NumberFormatException for a non-numeric value, and nothing here
            // catches it.
            BigInteger newValue = BigInteger.valueOf(Long.valueOf(stat.getValue()));
            setValueInBookmark(latestStatBookmark, statName, newValue);
        }
        // Set the last seen time
        latestStatBookmark.setLastSeenTs(alignedNow);
        return latestStatBookmark.build();
    }

    // Process the diff values of the stats by comparing the new values of the stats with
    // corresponding stats value run at different time obtained from the stats cache
    private Pair<List<PerformanceMetric>, VmknicStatsBookmark> processStats(String hostMor,
                                                                            String name,
                                                                            Map<String, String> stats,
                                                                            long alignedNow,
                                                                            long lastSeenTs,
                                                                            VmknicStatsBookmark statBookmark) {

        // A fresh builder, so stats absent from the current output are not carried over from the
        // old bookmark.
        VmknicStatsBookmark.Builder latestStatBookmark = VmknicStatsBookmark.newBuilder();

        List<PerformanceMetric> performanceMetrics = Lists.newArrayList();

        // Process each stat value in a loop
        for (Map.Entry<String, String> stat : stats.entrySet()) {
            // Get the stat name supported by the sdm processor
            String statName = getSupportedStatName(stat.getKey());

            if (statName == null) {
                continue;
            }

            BigInteger newValue = BigInteger.valueOf(Long.valueOf(stat.getValue()));
            BigInteger storedValue;
            // A stat whose name the getter rejects gets neither a metric nor a bookmark entry.
            try {
                storedValue = getValueFromBookmark(statBookmark, statName);
            } catch (Exception e) {
                continue;
            }

            // Interpolates the counter to alignedNow; for example, stored 1000 at lastSeenTs 0 and
            // new 1600 at currentTime 400000 with alignedNow 300000 give 600 * 300000 / 400000 =
            // 450, so left is 1450 and right is 450.
            Pair<BigInteger, BigInteger> adjusted = MetricsUtils.getAdjustedCounter(storedValue, newValue, lastSeenTs, currentTime, alignedNow);
            // For a summation metric over one 300000 ms step this 450 becomes one point of 450;
            // for an average metric it is divided by 300 seconds, giving one point of 1.
            BigInteger diff = adjusted.getRight();

            // Create the metric point
            PerformanceMetric pMetric = MetricsUtils.getPerformanceMetricCounterPoints(this.dataModel.getMetricInfo(this.getMetricName(statName)), name,
                    diff, lastSeenTs, alignedNow, METRIC_INTERVAL_SECONDS);

            // Null comes back for a rollup type other than summation or average; the counter is
            // still saved to the bookmark below.
            if (pMetric != null) {
                logger.info(
                        "Entity: {}, Metric Name: {}, Last Seen Time: {}, Current Time: {}, Generated Metric Count: {}",
                        hostMor, statName, lastSeenTs, alignedNow, pMetric.getTimeSeriesCount());
                performanceMetrics.add(pMetric);
            }

            // The bookmark keeps the interpolated value at alignedNow, not the raw reading,
            // matching the lastSeenTs of alignedNow so that the next interval starts from the same
            // boundary.
            BigInteger adjustedValue = adjusted.getLeft();

            // Update the cached counter value
            setValueInBookmark(latestStatBookmark, statName, adjustedValue);
        }
        // Set the last seen time
        latestStatBookmark.setLastSeenTs(alignedNow);
        return Pair.of(performanceMetrics, latestStatBookmark.build());
    }

    // Map the stats output in the format [StatName: StatValue] using the Split command
    private Map<String, String> mapStats(String[] lines) {

        Map<String, String> stats = Maps.newHashMap();
        for (String line : lines) {
            // For example, "   Packets received: 123" splits into "   Packets received" and "123";
            // a line with a second ": " gives three parts and is skipped.
            String[] pp = line.split(": ");
            // Lines not in the "name: value" form are skipped
            if (pp.length == 2) {
                // Whitespace is removed from the name to match the statsNameMap keys, for example
                // "Packetsreceived"; a repeated name keeps its last value.
                stats.put(pp[0].replaceAll("\\s+", ""), pp[1].trim());
            }
        }
        return stats;
    }
}
