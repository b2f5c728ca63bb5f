package com.pelvanix.storage.metrics;

import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.storage.common.ConfigKey;
import java.util.ArrayList;
import java.util.List;

/**
 * The long-term series store of metric points next to the base metric store that queries read:
 * a writer sends each point to the base store, to the series store or to both.
 */
public class TsdbMetricStore {

    private final MetricStore baseStore;
    private final MetricStore seriesStore = new MetricStore();

    TsdbMetricStore(MetricStore baseStore) {
        this.baseStore = baseStore;
    }

    /** @return the base store, which queries read */
    public MetricStore getBaseStore() {
        return baseStore;
    }

    /** @return the long-term series store */
    public MetricStore getSeriesStore() {
        return seriesStore;
    }

    /** @return a writer of points of the reporter */
    public Writer writer(String reporterId) {
        return new Writer(reporterId);
    }

    /**
     * Buffers points of one reporter and writes them on {@link #flush()}.
     */
    public class Writer {
        private final String reporterId;
        private final List<Object[]> pending = new ArrayList<>();

        Writer(String reporterId) {
            this.reporterId = reporterId;
        }

        public String getReporterId() {
            return reporterId;
        }

        /**
         * Adds a point of the metric (by numeric id) of the object.
         *
         * @param toBaseStore whether the point goes to the base store
         * @param toTsdb      whether the point goes to the long-term series store
         */
        public synchronized void addMetric(int customerId, int objectType, long objectId, int metricId, long timeInstant,
                                           int resolutionSecs, double value, boolean toBaseStore, boolean toTsdb) {
            pending.add(new Object[] {new ConfigKey(customerId, objectType, objectId), MetricRegistry.toStr(metricId),
                    new MetricStore.MetricPoint(timeInstant, value, resolutionSecs), toBaseStore, toTsdb});
        }

        /** Writes the points added since the last flush. */
        public synchronized void flush() {
            for (Object[] p : pending) {
                if ((Boolean) p[3]) {
                    baseStore.putMetricPoint((ConfigKey) p[0], (String) p[1], (MetricStore.MetricPoint) p[2]);
                }
                if ((Boolean) p[4]) {
                    seriesStore.putMetricPoint((ConfigKey) p[0], (String) p[1], (MetricStore.MetricPoint) p[2]);
                }
            }
            pending.clear();
        }
    }
}
