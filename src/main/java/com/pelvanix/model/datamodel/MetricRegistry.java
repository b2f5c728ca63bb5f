package com.pelvanix.model.datamodel;

import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.MetricName;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metrics the model knows. A metric's name is its {@link MetricName} with the parts joined by
 * dots: group, counter, stats type, rollup and unit, e.g. "net.packetsRx.delta.summation.number".
 * Its numeric id is the MetricName number.
 */
public final class MetricRegistry {

    /** Every known metric by its name. */
    public static final Map<String, MetricInfo> ALL;

    static {
        Map<String, MetricInfo> all = new LinkedHashMap<>();
        for (MetricName metricName : MetricName.values()) {
            String name = toStr(metricName);
            all.put(name, createInfo(name));
        }
        ALL = Collections.unmodifiableMap(all);
    }

    private MetricRegistry() {
    }

    /** @return the dotted name of the metric */
    public static String toStr(MetricName metricName) {
        return metricName.name().replace('_', '.');
    }

    /** @return the dotted name of the metric with the numeric id */
    public static String toStr(int numericId) {
        MetricName metricName = MetricName.forNumber(numericId);
        if (metricName == null) {
            throw new IllegalArgumentException("Unknown metric id " + numericId);
        }
        return toStr(metricName);
    }

    /** @return the numeric id of the metric with the dotted name */
    public static int getNumericId(String metricName) {
        return MetricName.valueOf(metricName.replace('.', '_')).getNumber();
    }

    /**
     * The details a metric's name tells: its group (first part), rollup (fourth) and unit (fifth),
     * where the name's part is a known value.
     */
    private static MetricInfo createInfo(String name) {
        String[] parts = name.split("\\.");
        MetricDetails.Builder details = MetricDetails.newBuilder();
        if (parts.length > 0) {
            for (MetricDetails.Group group : MetricDetails.Group.values()) {
                if (group.name().equals(parts[0])) {
                    details.setGroup(group);
                }
            }
        }
        if (parts.length > 3) {
            for (MetricDetails.RollupType rollupType : MetricDetails.RollupType.values()) {
                if (rollupType.name().equals(parts[3])) {
                    details.setRollupType(rollupType);
                }
            }
        }
        if (parts.length > 4) {
            for (MetricDetails.Unit unit : MetricDetails.Unit.values()) {
                if (unit.name().equals(parts[4])) {
                    details.setUnit(unit);
                }
            }
        }
        return MetricInfo.newBuilder().setCanonicalName(name).setMetricDetails(details).build();
    }
}
