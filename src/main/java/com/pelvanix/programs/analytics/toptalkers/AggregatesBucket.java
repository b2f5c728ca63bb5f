package com.pelvanix.programs.analytics.toptalkers;

/**
 * The metric sums of the flows of one group pair: m1 total bytes, m2 total byte rate, m3 allowed
 * sessions and m4 the number of flows.
 */
public class AggregatesBucket {
    public double m1;
    public double m2;
    public double m3;
    public double m4;

    @Override
    public String toString() {
        return "AggregatesBucket{m1=" + m1 + ", m2=" + m2 + ", m3=" + m3 + ", m4=" + m4 + '}';
    }
}
