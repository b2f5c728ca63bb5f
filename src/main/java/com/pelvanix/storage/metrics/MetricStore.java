package com.pelvanix.storage.metrics;

import com.pelvanix.model.datamodel.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Consumer;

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

    /**
     * One time bucket of an aggregated read: the objects (of those asked for) that have a value
     * of the metric at that time, with their values in the same order.
     */
    public static class AggCell {
        public final long timeInstant;
        public final int numOids;
        public final long[] oids;
        public final double[] values;

        public AggCell(long timeInstant, long[] oids, double[] values) {
            this.timeInstant = timeInstant;
            this.numOids = oids.length;
            this.oids = oids;
            this.values = values;
        }
    }

    /**
     * Reads the metric of the given objects of one type at the resolution within the filter's time
     * range and hands each time bucket that holds a value to the consumer, oldest first (newest
     * first when descending). The future completes once every bucket has been handed over.
     */
    public ListenableFuture<Void> processAggRows(int customerId, int objectType, Collection<Long> oids,
                                                 String metricName, int resolution, TimeSeriesFilter filter,
                                                 boolean descending, Consumer<AggCell> consumer) {
        NavigableMap<Long, List<Map.Entry<Long, Double>>> byTime = new TreeMap<>();
        for (long oid : oids) {
            for (Map.Entry<Long, Double> e : database.get(customerId, objectType, oid, metricName, resolution,
                    filter.startTime, filter.endTime).entrySet()) {
                byTime.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).add(Map.entry(oid, e.getValue()));
            }
        }
        for (Map.Entry<Long, List<Map.Entry<Long, Double>>> bucket
                : (descending ? byTime.descendingMap() : byTime).entrySet()) {
            List<Map.Entry<Long, Double>> rows = bucket.getValue();
            long[] cellOids = new long[rows.size()];
            double[] cellValues = new double[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                cellOids[i] = rows.get(i).getKey();
                cellValues[i] = rows.get(i).getValue();
            }
            consumer.accept(new AggCell(bucket.getKey(), cellOids, cellValues));
        }
        return Futures.immediateFuture(null);
    }

    /** Prints every series the store holds with its points. */
    public void printContents(java.io.PrintStream out) {
        database.print(out);
    }
}
