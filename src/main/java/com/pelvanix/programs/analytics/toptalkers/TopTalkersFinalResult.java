/*
 * Holds one bucket key with its four summed metrics and an optional theta sketch. Static getters
 * take a result and return one metric as a double, and merge combines two results for the same key
 * by adding their metrics.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.apache.datasketches.theta.Sketch;

/**
 * Simple POJO class to encapsulate final result for Top talkers program.
 */
public class TopTalkersFinalResult implements Serializable {
    private final AggregatesKey key;
    private final AggregatesBucket metricsAggregate;
    /**
     * Transient, so it is not serialized and is null after deserialization; the two-argument
     * constructor also leaves it null.
     */
    final transient Sketch sketch;

    public TopTalkersFinalResult(AggregatesKey key, AggregatesBucket metricsAggregate) {
        this.key = key;
        this.metricsAggregate = metricsAggregate;
        this.sketch = null;
    }

    public TopTalkersFinalResult(AggregatesKey key, AggregatesBucket metricsAggregate, Sketch sketch) {
        this.key = key;
        this.metricsAggregate = metricsAggregate;
        this.sketch = sketch;
    }

    public static double getMetricTotalBytesCnt(TopTalkersFinalResult t) {
        return t.metricsAggregate.m1;
    }

    public static double getMetricTotalByteRateCnt(TopTalkersFinalResult t) {
        return t.metricsAggregate.m2;
    }

    public static double getMetricAllowedSessionCnt(TopTalkersFinalResult t) {
        return t.metricsAggregate.m3;
    }

    public static double getMetricsAggregateFlowCnt(TopTalkersFinalResult t) {
        return t.metricsAggregate.m4;
    }

    public AggregatesKey getKey() {
        return key;
    }

    /**
     * Throws IllegalArgumentException when the keys differ. Each metric is summed, so m1 values of
     * 10 and 5 give 15. The result is built without a sketch, so the inputs' sketches are dropped,
     * and neither input is changed.
     */
    public static TopTalkersFinalResult merge(TopTalkersFinalResult first, TopTalkersFinalResult second) {
        Preconditions.checkArgument(first.key.equals(second.key), "Cannot merge different aggregate keys");
        AggregatesBucket newBucket = new AggregatesBucket();
        newBucket.m1 = first.metricsAggregate.m1 + second.metricsAggregate.m1;
        newBucket.m2 = first.metricsAggregate.m2 + second.metricsAggregate.m2;
        newBucket.m3 = first.metricsAggregate.m3 + second.metricsAggregate.m3;
        newBucket.m4 = first.metricsAggregate.m4 + second.metricsAggregate.m4;
        return new TopTalkersFinalResult(first.key, newBucket);
    }

    @Override
    public String toString() {
        // The sketch is left out of the text form.
        return "TopTalkersFinalResult{" +
                "key=" + key +
                ", metricsAggregate=" + metricsAggregate +
                '}';
    }
}
