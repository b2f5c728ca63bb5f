/*
 * Turns a filesystem's used-disk reading into a self-describing message that carries a performance
 * metric batch in 5-minute buckets. A single shared instance keeps a watermark per filesystem
 * guid: the last aligned timestamp and the last value. createMetricSDMforFS aligns the session
 * time and asks generateBuilder for a batch, which reads the previous watermark. getTimeSeries
 * then fills every bucket since that watermark with values stepped evenly from the old value to
 * the new one. Only after that is the watermark overwritten. So the first call for a guid only
 * seeds the baseline and returns null.
 */
package com.pelvanix.programs.store.vmware.nsx.utils;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.PerformanceMetric;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.TimeSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXMetricService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long DEFAULT_LATENCY_LIMIT = TimeUnit.HOURS.toMillis(1); // 1 hr

    // Metric resolution of 5 mins
    private static final int resolutionInSecs = 300;

    /**
     * Keyed by the filesystem object guid. The pair holds the last aligned timestamp in
     * milliseconds and the last values. The values sit in the same order as the metric map
     * entries, so generateBuilder can pair them by position.
     */
    private final Map<String, Pair<Long, List<Long>>> watermark = new HashMap<>();

    /**
     * Cap on how many buckets one message may carry. Older buckets beyond it are computed but
     * dropped.
     */
    private final int maxDiffBuckets;

    private static NSXMetricService instance = new NSXMetricService();

    private NSXMetricService() {
        // 3,600,000 ms / 300,000 ms = 12 buckets with the defaults.
        this.maxDiffBuckets = (int) (DEFAULT_LATENCY_LIMIT / TimeUnit.SECONDS.toMillis(resolutionInSecs));
    }

    public static NSXMetricService getInstance() {
        return instance;
    }

    public SelfDescribingMessageDO createMetricSDMforFS(Reference filesystemRef, long usedDisk, int customerId, String nsxManagerId, long sessionTime) {
        long currentTime = MetricCommonUtils.lowerAlign(sessionTime, resolutionInSecs); // Align metric timestamp to a constant interval

        Map<String, Long> metricValues = new HashMap<>();
        metricValues.put(MetricRegistry.toStr(MetricName.disk_usage_absolute_latest_kiloBytes), usedDisk); // value is in kilobytes

        // The watermark is keyed by object guid, while the batch's managed object reference
        // carries the model key's object id as a string.
        PerformanceMetricBatch.Builder batch = generateBuilder(metricValues, filesystemRef.getObjectGuid(), String.valueOf(filesystemRef.getModelKey().getObjectId()), nsxManagerId, currentTime);

        // Overwritten before the null check, so a call with no prior watermark still stores the
        // baseline that the next call diffs against.
        watermark.put(filesystemRef.getObjectGuid(), new Pair<>(currentTime, Lists.newArrayList(usedDisk))); // add metric watermark
        if (batch == null) {
            logger.warn("PerformanceMetricBatch is empty for file System {}", filesystemRef.getModelKey());
            return null;
        }
        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
        // The hash key is the managed object reference value, which is the filesystem's object id
        // string.
        sdmBuilder.setTimestamp(currentTime).addPayloads(batch.build().toByteString())
            .setType("com.pelvanix.model.vmware.nsx.FileSystem.metric")
            .setCustomerId(customerId)
            .setSourceId(getClass().getSimpleName())
            .setHashKey(batch.getMor().getVal());
        return sdmBuilder.build();
    }

    private PerformanceMetricBatch.Builder generateBuilder(Map<String, Long> metrics, String key, String nsxEntityId, String managerId, long timeStamp) {
        Pair<Long, List<Long>> oldMetricsToTime = watermark.get(key);
        if (oldMetricsToTime == null) {
            return null;
        }
        List<Long> oldMetrics = oldMetricsToTime.getSecond();
        long lastSeen = oldMetricsToTime.getFirst();

        // Whole buckets elapsed since the watermark. For example, lastSeen = T and timeStamp = T +
        // 900,000 gives 3. If the time is unchanged or has gone backwards, the result is 0 or
        // negative, and getTimeSeries then adds no metric, leaving an empty batch rather than
        // null.
        int diffBuckets = (int) ((timeStamp - lastSeen) / TimeUnit.SECONDS.toMillis(resolutionInSecs));
        // Timestamp of the first bucket after the watermark. The loop in getTimeSeries steps from
        // here, so with aligned times the last bucket lands exactly on the new timestamp.
        long latestTB = (lastSeen + TimeUnit.SECONDS.toMillis(resolutionInSecs));

        PerformanceMetricBatch.Builder perfBatchBuilder = PerformanceMetricBatch.newBuilder();
        perfBatchBuilder.setManagerId(managerId);
        perfBatchBuilder.setManagerType("NSXManager");
        ManagedObjectReferenceDO managedObjectReferenceDO = ManagedObjectReferenceDO.newBuilder().setType("com.pelvanix.model.vmware.nsx.FileSystem.metric").setVal(nsxEntityId)
            .build();
        perfBatchBuilder.setMor(managedObjectReferenceDO);
        int index = 0;
        // Entries are matched to the old values by iteration position, since the watermark list
        // has no keys.
        for (Map.Entry<String, Long> e : metrics.entrySet()) {
            long baseValue = oldMetrics.get(index);
            long diffValue = e.getValue() - baseValue;
            List<TimeSeries> timeSeries = getTimeSeries(diffValue, baseValue, latestTB, diffBuckets);
            if (timeSeries != null) {
                PerformanceMetric.Builder builder3 = getPerfMetricBuilder(e.getKey(), timeSeries);
                perfBatchBuilder.addPerformanceMetrics(builder3);
            }
            index++;
        }
        return perfBatchBuilder;

    }

    /**
     * Spreads the change `value` across diffBuckets buckets, starting from prevValue. Each bucket
     * gets the truncated average, plus one unit of the remainder until the remainder is used up,
     * so the last bucket equals the new reading. For example, prev 100, value 7, 3 buckets:
     * average 2, remainder 1, giving 103, 105, 107. For value -7: average -2, remainder -1, giving
     * 97, 95, 93.
     */
    private List<TimeSeries> getTimeSeries(long value, long prevValue, long latestTB, int diffBuckets) {
        if (diffBuckets <= 0) {
            return null;
        }
        List<TimeSeries> tsList = new ArrayList<>();

        long averageValue = value / diffBuckets;
        long valueDiff = value - (averageValue * diffBuckets);
        int startIndex = 0;

        // The step has the same sign as the remainder. When the remainder is zero the step is
        // never applied.
        int diffValuePerBucket = valueDiff > 0 ? 1 : -1;
        // With 20 buckets and a cap of 12, startIndex is 8. Buckets 8 to 19 are emitted, but all
        // 20 are still accumulated so the values stay correct.
        if (maxDiffBuckets < diffBuckets) {
            startIndex = diffBuckets - maxDiffBuckets;
        }
        for (int i = 0; i < diffBuckets; i++) {
            TimeSeries.Builder ts = TimeSeries.newBuilder().setTimestamp(latestTB + (long) i * resolutionInSecs * 1000); // Setting time stamp in millis from secs
            long currentValue = prevValue + averageValue;
            if (valueDiff != 0) {
                // re-adjust
                currentValue = prevValue + averageValue + diffValuePerBucket;
                valueDiff -= diffValuePerBucket;
            }

            ts.setLongValue(currentValue);
            prevValue = currentValue;
            if (i >= startIndex) {
                tsList.add(ts.build());
            }
        }
        return tsList;
    }

    private PerformanceMetric.Builder getPerfMetricBuilder(String metricName, List<TimeSeries> timeSeries) {

        PerformanceMetric.Builder performanceMetricBuilderKey = PerformanceMetric.newBuilder()
            .setMetricName(metricName)
            .setInterval(resolutionInSecs);
        performanceMetricBuilderKey.addAllTimeSeries(timeSeries);

        return performanceMetricBuilderKey;
    }
}
