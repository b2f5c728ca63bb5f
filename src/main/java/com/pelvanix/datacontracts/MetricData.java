package com.pelvanix.datacontracts;

/**
 * Metric data the analytics service returns for entities.
 */
public class MetricData {

    /** The metric data of one entity. */
    public static class MetricResponse {
    }
}
