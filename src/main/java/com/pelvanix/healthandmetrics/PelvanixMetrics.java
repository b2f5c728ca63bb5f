package com.pelvanix.healthandmetrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.UniformReservoir;

import java.util.function.Supplier;

/**
 * The process's metrics, by name and tags, in one registry. A metric's full name is its name
 * followed by its tags as ",key=value" pairs; asking again for the same name and tags gives the
 * same metric. The reporter names which backend a metric is reported to.
 */
public final class PelvanixMetrics {

    /** The reporter of the metrics backend every program reports to. */
    public static final String DD_REPORTER = "dd";

    /** Tags that tie a custom metric to the object it measures. */
    public enum CustomMetricRefTag {
        REFTAG_OT,
        REFTAG_GUID,
        REFTAG_IID
    }

    private static final MetricRegistry REGISTRY = new MetricRegistry();

    private PelvanixMetrics() {
    }

    public static MetricRegistry getRegistry() {
        return REGISTRY;
    }

    /** @return "SimpleClassName.name" */
    public static String createMetricName(Class<?> clazz, String name) {
        return clazz.getSimpleName() + "." + name;
    }

    /** @return "prefix.name" */
    public static String createMetricName(String prefix, String name) {
        return prefix + "." + name;
    }

    public static Counter counter(String name, String reporter, String... tags) {
        return REGISTRY.counter(fullName(name, reporter, tags));
    }

    /** @return the counter of the name for the customer */
    public static Counter getCounter(int customerId, String name) {
        return counter(name, DD_REPORTER, "cid", String.valueOf(customerId));
    }

    public static Histogram histogram(String name, String reporter, String... tags) {
        return REGISTRY.histogram(fullName(name, reporter, tags));
    }

    /** @return a histogram over all values recorded (not a sliding window) */
    public static Histogram specifiedStatsHistogram(String name, String reporter, String... tags) {
        String fullName = fullName(name, reporter, tags);
        return REGISTRY.histogram(fullName, () -> new Histogram(new UniformReservoir()));
    }

    /**
     * @return a histogram over all values recorded, for which the given statistics are to be
     * reported; the registry keeps every statistic, so all of them are there to report
     */
    public static Histogram specifiedStatsHistogram(String name, String reporter,
            java.util.Set<com.pelvanix.healthandmetrics.reporters.MetricExpansion> expansions, String... tags) {
        return specifiedStatsHistogram(name, reporter, tags);
    }

    /** Registers (or replaces) a gauge reading the supplier. */
    @SuppressWarnings("unchecked")
    public static <T> Gauge<T> gauge(String name, Supplier<T> value, String reporter, Object... tags) {
        String[] tagStrings = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            tagStrings[i] = String.valueOf(tags[i]);
        }
        String fullName = fullName(name, reporter, tagStrings);
        REGISTRY.remove(fullName);
        return REGISTRY.register(fullName, (Gauge<T>) value::get);
    }

    /** Registers (or replaces) the cached gauge; the tags are name-value pairs. */
    public static <T> Gauge<T> gauge(String name, com.codahale.metrics.CachedGauge<T> gauge, String reporter,
            String[] tags) {
        String fullName = fullName(name, reporter, tags);
        REGISTRY.remove(fullName);
        return REGISTRY.register(fullName, gauge);
    }

    private static String fullName(String name, String reporter, String... tags) {
        StringBuilder sb = new StringBuilder(name).append(",reporter=").append(reporter);
        for (int i = 0; i + 1 < tags.length; i += 2) {
            sb.append(',').append(tags[i]).append('=').append(tags[i + 1]);
        }
        return sb.toString();
    }
}
