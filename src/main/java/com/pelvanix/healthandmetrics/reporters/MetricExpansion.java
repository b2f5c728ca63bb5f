package com.pelvanix.healthandmetrics.reporters;

/**
 * A statistic a reporter derives from a histogram or timer and reports as a metric of its own.
 */
public enum MetricExpansion {
    COUNT,
    MEAN,
    MAX,
    MIN,
    MEDIAN,
    P95,
    P99
}
