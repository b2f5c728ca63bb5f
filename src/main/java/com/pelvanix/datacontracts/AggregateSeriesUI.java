/*
 * Holds one metric's series in a result row, set once in the constructor and read through getters.
 */
package com.pelvanix.datacontracts;

import java.util.List;
import java.util.Map;

/**
 * A metric of a result row: its points over time, if any, and its aggregates by operation (e.g.
 * SUM).
 */
public class AggregateSeriesUI {

    private final String metric;
    private final String unit;
    private final String displayName;
    private final List<MetricPointUI> points;
    /**
     * Keyed by operation name, e.g. "SUM". This map and the points list are kept as passed, not
     * copied, so later changes by the caller show through.
     */
    private final Map<String, Number> aggregates;

    public AggregateSeriesUI(String metric, String unit, String displayName, List<MetricPointUI> points,
                             Map<String, Number> aggregates) {
        this.metric = metric;
        this.unit = unit;
        this.displayName = displayName;
        this.points = points;
        this.aggregates = aggregates;
    }

    public String getMetric() {
        return metric;
    }

    public String getUnit() {
        return unit;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<MetricPointUI> getPoints() {
        return points;
    }

    public Map<String, Number> getAggregates() {
        return aggregates;
    }
}
