package com.pelvanix.grid.task;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Snapshot;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;

/**
 * How stale the metric points a partition stores are: the age, in seconds, of each point when it
 * is written, gathered in a histogram and written at each checkpoint to the key-value store.
 */
public final class MetricSdmStalenessUtils {

    /** The system-wide entries live under this customer id. */
    static final int SYSTEM_CUSTOMER_ID = -1;
    static final String STALENESS_KEY_PREFIX = "metric_sdm_staleness_";

    private MetricSdmStalenessUtils() {
    }

    /** Records the age of the point (its time is in epoch seconds) in the histogram. */
    public static void updateMetricStalenessInHisto(MetricStore.MetricPoint point, Histogram histogram) {
        long nowSecs = System.currentTimeMillis() / 1000;
        histogram.update(Math.max(0, nowSecs - point.timeInstant));
    }

    /** @return the key-value store key of a partition's staleness statistics */
    public static String stalenessKey(int partitionId) {
        return STALENESS_KEY_PREFIX + partitionId;
    }

    /**
     * Writes the partition's staleness statistics, in seconds, as
     * "count=..,min=..,median=..,p75=..,p95=..,p99=..,max=..", replacing the previous ones.
     */
    public static void writeStalenessStats(ConfigStore.KeyValueStore keyValStore, Snapshot snapshot,
            int partitionId) {
        String value = "count=" + snapshot.size()
                + ",min=" + snapshot.getMin()
                + ",median=" + (long) snapshot.getMedian()
                + ",p75=" + (long) snapshot.get75thPercentile()
                + ",p95=" + (long) snapshot.get95thPercentile()
                + ",p99=" + (long) snapshot.get99thPercentile()
                + ",max=" + snapshot.getMax();
        keyValStore.set(SYSTEM_CUSTOMER_ID, stalenessKey(partitionId), value, Long.MAX_VALUE);
    }
}
