package com.pelvanix.storage.metrics;

/**
 * Store of metric time series. The in-memory store of a run holds no series until a program
 * writes metrics; the issue-2 programs only keep a handle to it.
 */
public class MetricStore {

    MetricStore() {
    }
}
