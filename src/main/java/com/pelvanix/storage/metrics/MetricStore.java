package com.pelvanix.storage.metrics;

import com.pelvanix.model.datamodel.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Store of metric time series: per object, metric name and resolution, a value per time.
 */
public class MetricStore {

    /** A value of a metric at a time (ms since epoch), aggregated over resolutionSecs seconds. */
    public static class MetricPoint {
        public final long timeInstant;
        public final double value;
        public final int resolutionSecs;

        public MetricPoint(long timeInstant, double value, int resolutionSecs) {
            this.timeInstant = timeInstant;
            this.value = value;
            this.resolutionSecs = resolutionSecs;
        }

        @Override
        public String toString() {
            return timeInstant + "=" + value + "/" + resolutionSecs + "s";
        }
    }

    private final InMemoryMetricDatabase database = new InMemoryMetricDatabase();

    MetricStore() {
    }

    /**
     * Buffers points of one reporter and writes them to the store on {@link #flush()}.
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
         * @param toBaseStore whether the point goes to this store
         * @param toTsdb      whether the point goes to a long-term series store; this store has
         *                    none, so only toBaseStore decides here
         */
        public synchronized void addMetric(int customerId, int objectType, long objectId, int metricId, long timeInstant,
                                           int resolutionSecs, double value, boolean toBaseStore, boolean toTsdb) {
            if (toBaseStore) {
                pending.add(new Object[] {new ConfigKey(customerId, objectType, objectId),
                        MetricRegistry.toStr(metricId), new MetricPoint(timeInstant, value, resolutionSecs)});
            }
        }

        /** Writes the points added since the last flush. */
        public synchronized void flush() {
            for (Object[] p : pending) {
                putMetricPoint((ConfigKey) p[0], (String) p[1], (MetricPoint) p[2]);
            }
            pending.clear();
        }
    }

    /** @return a writer of points of the reporter into this store */
    public Writer writer(String reporterId) {
        return new Writer(reporterId);
    }

    /** @return the resolutions at which the store holds points of the metric of objects of the type since the time */
    public java.util.TreeSet<Integer> getResolutions(int objectType, String metricName, long since) {
        return database.resolutions(objectType, metricName, since);
    }

    /** Writes a point of the object's metric at the point's resolution. */
    public void putMetricPoint(ConfigKey key, String metricName, MetricPoint point) {
        database.put(key.customerId, key.objectType, key.objectId, metricName, point.resolutionSecs,
                point.timeInstant, point.value);
    }

    /**
     * @return the points of the object's metric at the resolution that the filter lets through, by
     * time (only the last lastN when the filter sets it)
     */
    public ListenableFuture<List<MetricPoint>> getMetricTimeSeries(ConfigKey key, String metricName, int resolution,
                                                                   TimeSeriesFilter filter) {
        List<MetricPoint> points = new ArrayList<>();
        for (Map.Entry<Long, Double> e : database.get(key.customerId, key.objectType, key.objectId, metricName,
                resolution, filter.startTime, filter.endTime).entrySet()) {
            points.add(new MetricPoint(e.getKey(), e.getValue(), resolution));
        }
        if (filter.lastN > 0 && points.size() > filter.lastN) {
            points = new ArrayList<>(points.subList(points.size() - filter.lastN, points.size()));
        }
        return Futures.immediateFuture(points);
    }
}
