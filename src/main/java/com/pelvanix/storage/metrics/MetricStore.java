package com.pelvanix.storage.metrics;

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

    /** The objects that have a value of a metric in one time bucket, with their values. */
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

    /** Takes the buckets of processAggRows one at a time. */
    public interface AggCellConsumer {
        void accept(AggCell cell);
    }

    /**
     * Hands the consumer, bucket by bucket, which of the objects (ids of one type) have a value of
     * the metric at the resolution within the filter's period; buckets where none has one are
     * left out.
     *
     * @param newestFirst when true the buckets come newest first, else oldest first
     */
    public ListenableFuture<Void> processAggRows(int customerId, int objectType, com.koloboke.collect.set.LongSet oids,
                                                 String metricName, int resolution, TimeSeriesFilter filter,
                                                 boolean newestFirst, AggCellConsumer consumer) {
        java.util.TreeMap<Long, Map<Long, Double>> byTime = new java.util.TreeMap<>();
        com.koloboke.collect.LongCursor cursor = oids.cursor();
        while (cursor.moveNext()) {
            long oid = cursor.elem();
            for (Map.Entry<Long, Double> e : database.get(customerId, objectType, oid, metricName, resolution,
                    filter.startTime, filter.endTime).entrySet()) {
                byTime.computeIfAbsent(e.getKey(), t -> new java.util.LinkedHashMap<>()).put(oid, e.getValue());
            }
        }
        for (Map.Entry<Long, Map<Long, Double>> bucket : (newestFirst ? byTime.descendingMap() : byTime).entrySet()) {
            long[] ids = new long[bucket.getValue().size()];
            double[] values = new double[ids.length];
            int i = 0;
            for (Map.Entry<Long, Double> e : bucket.getValue().entrySet()) {
                ids[i] = e.getKey();
                values[i++] = e.getValue();
            }
            consumer.accept(new AggCell(bucket.getKey(), ids, values));
        }
        return Futures.immediateFuture(null);
    }
}
