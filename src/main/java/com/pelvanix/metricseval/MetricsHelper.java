package com.pelvanix.metricseval;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import it.unimi.dsi.fastutil.longs.Long2DoubleLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads metrics of many objects at once: each object's series over a period, rolled up into one
 * value the way the metric's name says (its fourth part: summation adds the points, average and
 * rate_average take their mean, maximum, minimum, latest, percentile_90 and percentile_95).
 */
public class MetricsHelper {

    /** The resolution metric points are written at, in seconds, when a query names none. */
    public static final int BASE_RESOLUTION_SECS = 300;

    private final DataModel dataModel;
    private final MetricStore metricStore;
    private final ConfigStore configStore;
    private final Schema schema;

    public MetricsHelper(DataModel dataModel, MetricStore metricStore, ConfigStore configStore, Schema schema) {
        this.dataModel = dataModel;
        this.metricStore = metricStore;
        this.configStore = configStore;
        this.schema = schema;
    }

    /**
     * @param resolutionSecs the resolution of the series to read, null for {@link #BASE_RESOLUTION_SECS}
     * @param rollup         how to roll the points up, null for the metric's own rollup
     * @return per object id (of the customer's objects of the type), the metric rolled up over the
     * filter's period; objects with no point in it are left out
     */
    public ListenableFuture<Long2DoubleMap> query(int customerId, int objectType, Collection<Long> objectIds,
                                                  String metricName, Integer resolutionSecs,
                                                  MetricDetails.RollupType rollup, TimeSeriesFilter filter) {
        int resolution = resolutionSecs == null ? BASE_RESOLUTION_SECS : resolutionSecs;
        MetricDetails.RollupType how = rollup == null ? rollupOf(metricName) : rollup;
        Long2DoubleMap values = new Long2DoubleOpenHashMap();
        try {
            for (Long objectId : objectIds) {
                List<MetricStore.MetricPoint> points = metricStore.getMetricTimeSeries(
                        new ConfigKey(customerId, objectType, objectId), metricName, resolution, filter).get();
                if (!points.isEmpty()) {
                    values.put((long) objectId, rollUp(points, how));
                }
            }
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
        return Futures.immediateFuture(values);
    }

    /**
     * @param dir   the order of the values in each result, null to keep the order of the ids
     * @param limit how many objects each result keeps at most (the first in that order), null for all
     * @return per metric name, in the order given, the metric of each of the objects rolled up over
     * the filter's period (see {@link #query}); objects with no point are left out
     */
    public ListenableFuture<List<Long2DoubleMap>> getGlobalTop(int customerId, int objectType, List<String> metricNames,
                                                               SortSpec.Dir dir, Integer limit, TimeSeriesFilter filter,
                                                               Collection<Long> objectIds) {
        List<Long2DoubleMap> results = new ArrayList<>();
        try {
            for (String metricName : metricNames) {
                Long2DoubleMap values = query(customerId, objectType, objectIds, metricName, null, null, filter).get();
                List<Map.Entry<Long, Double>> entries = new ArrayList<>(values.entrySet());
                if (dir != null) {
                    entries.sort(dir == SortSpec.Dir.DESC ? Map.Entry.<Long, Double>comparingByValue().reversed()
                            : Map.Entry.comparingByValue());
                }
                Long2DoubleMap top = new Long2DoubleLinkedOpenHashMap();
                for (Map.Entry<Long, Double> e : entries) {
                    if (limit != null && top.size() >= limit) {
                        break;
                    }
                    top.put((long) e.getKey(), (double) e.getValue());
                }
                results.add(top);
            }
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
        return Futures.immediateFuture(results);
    }

    /**
     * @return the object's series of the metric at the resolution over the filter's period, with a
     * point at every step of the resolution (times that are multiples of it): the stored value, or
     * padValue where the store has none. An open period is padded from its first stored point (from
     * its start when it has one) up to the present.
     */
    public Iterable<MetricStore.MetricPoint> fetchSeries(ConfigKey key, String metricName, int resolutionSecs,
                                                         TimeSeriesFilter filter, long padValue) {
        List<MetricStore.MetricPoint> stored = com.google.common.util.concurrent.Futures.getUnchecked(
                metricStore.getMetricTimeSeries(key, metricName, resolutionSecs, filter));
        Map<Long, MetricStore.MetricPoint> byTime = new java.util.HashMap<>();
        for (MetricStore.MetricPoint p : stored) {
            byTime.put(p.timeInstant, p);
        }
        long step = resolutionSecs * 1000L;
        List<MetricStore.MetricPoint> series = new ArrayList<>();
        long start = filter.startTime > 0 || stored.isEmpty() ? filter.startTime : stored.get(0).timeInstant;
        long end = Math.min(filter.endTime, System.currentTimeMillis() + 1);
        for (long t = start <= 0 ? end : ((start + step - 1) / step) * step; t < end; t += step) {
            MetricStore.MetricPoint p = byTime.remove(t);
            series.add(p != null ? p : new MetricStore.MetricPoint(t, padValue, resolutionSecs));
        }
        series.addAll(byTime.values());
        series.sort(java.util.Comparator.comparingLong(p -> p.timeInstant));
        return series;
    }

    /** @return the rollup the metric's name gives in its fourth part, average when it names none */
    static MetricDetails.RollupType rollupOf(String metricName) {
        String[] parts = metricName.split("\\.");
        if (parts.length > 3) {
            for (MetricDetails.RollupType type : MetricDetails.RollupType.values()) {
                if (type.name().equals(parts[3])) {
                    return type;
                }
            }
        }
        return MetricDetails.RollupType.average;
    }

    /** @return the points (in time order) rolled up into one value */
    static double rollUp(List<MetricStore.MetricPoint> points, MetricDetails.RollupType rollup) {
        double[] values = points.stream().mapToDouble(p -> p.value).toArray();
        switch (rollup) {
            case summation:
                return java.util.Arrays.stream(values).sum();
            case latest:
                return values[values.length - 1];
            case maximum:
                return java.util.Arrays.stream(values).max().getAsDouble();
            case minimum:
                return java.util.Arrays.stream(values).min().getAsDouble();
            case percentile_90:
                return percentile(values, 90);
            case percentile_95:
                return percentile(values, 95);
            default:
                return java.util.Arrays.stream(values).average().getAsDouble();
        }
    }

    /** @return the nearest-rank percentile of the values */
    private static double percentile(double[] values, int percent) {
        double[] sorted = values.clone();
        java.util.Arrays.sort(sorted);
        int rank = (int) Math.ceil(percent / 100.0 * sorted.length);
        return sorted[Math.max(0, rank - 1)];
    }

    /**
     * @return the resolutions (seconds) at which the metric store holds points of the metrics of
     *         objects of the type from the time on; the base resolution when it holds none yet
     */
    public java.util.TreeSet<Integer> getSupportedResolutions(int objectType, List<String> metricNames, long since) {
        java.util.TreeSet<Integer> resolutions = new java.util.TreeSet<>();
        for (String metricName : metricNames) {
            resolutions.addAll(metricStore.getResolutions(objectType, metricName, since));
        }
        if (resolutions.isEmpty()) {
            resolutions.add(BASE_RESOLUTION_SECS);
        }
        return resolutions;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public Schema getSchema() {
        return schema;
    }
}
