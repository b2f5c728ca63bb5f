/*
 * Request that process deserializes from each job's payload bytes. It carries the customer, the
 * flow query, an optional time range, two deviation thresholds, the first- and second-level ranges
 * as (lower, upper) pairs and the three metric names to fetch per flow.
 */
package com.pelvanix.programs.analytics.networkperf;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class NetworkPerformanceRequest implements Serializable {
    private final int customerId;
    /**
     * Percentage threshold; it is multiplied by 100 before being compared with the percentage
     * metric.
     */
    private final long deviationPercentage;
    private final long absDeviationInMs;
    private String flowQuery;
    /**
     * Each pair is (lower, upper); only upper bounds decide where flows go, while lower bounds
     * only label buckets.
     */
    private final List<Pair<Long, Long>> sankeyFirstLevelRanges;
    private final List<Pair<Long, Long>> sankeySecondLevelRanges;
    /**
     * Appended to the flow query and parsed with the pattern " between timestamp {0} and timestamp
     * {1} " to set the metric window.
     */
    private final String timeRange;
    private final String sankeyRangeMetric;
    private final String sankeyPercentageMetric;
    private final String sankeyDeviationMetric;

    public int getCustomerId() {
        return customerId;
    }

    public long getAbsDeviationInMs() {
        return absDeviationInMs;
    }

    public long getDeviationPercentage() {
        return deviationPercentage;
    }

    public String getFlowQuery() {
        return flowQuery;
    }

    public List<Pair<Long, Long>> getSankeyFirstLevelRanges() {
        return sankeyFirstLevelRanges;
    }

    public List<Pair<Long, Long>> getSankeySecondLevelRanges() {
        return sankeySecondLevelRanges;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public String getSankeyDeviationMetric() {
        return sankeyDeviationMetric;
    }

    public String getSankeyPercentageMetric() {
        return sankeyPercentageMetric;
    }

    public String getSankeyRangeMetric() {
        return sankeyRangeMetric;
    }

    /**
     * The percentage metric name comes before the deviation metric name among the parameters; both
     * lists are stored by reference.
     */
    public NetworkPerformanceRequest(int customerId, String flowQuery, String timeRange,
            long deviationPercentage, long absDeviationInMs, List<Pair<Long, Long>> sankeyFirstLevelRanges,
            List<Pair<Long, Long>> sankeySecondLevelRange, String sankeyRangeMetric, String sankeyPercentageMetric,
            String sankeyDeviationMetric) {
        this.customerId = customerId;
        this.flowQuery = flowQuery;
        this.timeRange = timeRange;
        this.deviationPercentage = deviationPercentage;
        this.absDeviationInMs = absDeviationInMs;
        this.sankeyFirstLevelRanges = sankeyFirstLevelRanges;
        this.sankeySecondLevelRanges = sankeySecondLevelRange;
        this.sankeyRangeMetric = sankeyRangeMetric;
        this.sankeyDeviationMetric = sankeyDeviationMetric;
        this.sankeyPercentageMetric = sankeyPercentageMetric;
    }
}
