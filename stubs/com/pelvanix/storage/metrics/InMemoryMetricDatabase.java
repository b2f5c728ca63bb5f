// Stands in for the time series database behind MetricStore: the points of each object's metrics
// at each resolution, kept in this JVM's memory for the run.
package com.pelvanix.storage.metrics;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Metric points by series (customer, object type, object id, metric, resolution) and time. Every
 * table is guarded by this object's lock.
 */
public class InMemoryMetricDatabase {

    private record SeriesKey(int customerId, int objectType, long objectId, String metric, int resolution) {
    }

    private final Map<SeriesKey, TreeMap<Long, Double>> series = new HashMap<>();

    /** Writes a point, replacing one at the same time. */
    public synchronized void put(int customerId, int objectType, long objectId, String metric, int resolution,
                                 long time, double value) {
        series.computeIfAbsent(new SeriesKey(customerId, objectType, objectId, metric, resolution), k -> new TreeMap<>())
                .put(time, value);
    }

    /** @return a copy of the series' points from start (included) to end (excluded), by time */
    public synchronized SortedMap<Long, Double> get(int customerId, int objectType, long objectId, String metric,
                                                    int resolution, long start, long end) {
        TreeMap<Long, Double> points = series.get(new SeriesKey(customerId, objectType, objectId, metric, resolution));
        return points == null || start >= end ? new TreeMap<>() : new TreeMap<>(points.subMap(start, end));
    }

    /** @return the resolutions that hold points of the metric of objects of the type, at or after the time */
    public synchronized java.util.TreeSet<Integer> resolutions(int objectType, String metric, long since) {
        java.util.TreeSet<Integer> resolutions = new java.util.TreeSet<>();
        for (Map.Entry<SeriesKey, TreeMap<Long, Double>> e : series.entrySet()) {
            if (e.getKey().objectType() == objectType && e.getKey().metric().equals(metric)
                    && e.getValue().ceilingKey(since) != null) {
                resolutions.add(e.getKey().resolution());
            }
        }
        return resolutions;
    }

    /** Prints every series (customer, object type and id, metric, resolution) with its points. */
    public synchronized void print(PrintStream out) {
        series.entrySet().stream()
                .sorted(java.util.Comparator.comparing((Map.Entry<SeriesKey, TreeMap<Long, Double>> e) -> e.getKey().toString()))
                .forEach(e -> {
                    SeriesKey k = e.getKey();
                    out.println("customer " + k.customerId() + " object " + k.objectType() + ":" + k.objectId()
                            + " metric " + k.metric() + " resolution " + k.resolution() + "s " + e.getValue());
                });
    }
}
