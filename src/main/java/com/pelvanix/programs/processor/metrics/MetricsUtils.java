package com.pelvanix.programs.processor.metrics;

import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.PerformanceMetric;

import java.math.BigInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsUtils {
    /**
     * Largest unsigned 64-bit value (2^64 - 1). A counter that reads lower than before is taken to
     * have wrapped once at this bound.
     */
    private static final BigInteger COUNT64MAX = new BigInteger("18446744073709551615");

    private static final Logger logger = LoggerFactory.getLogger(MetricsUtils.class.getSimpleName());

    /**
     * Spreads one counter delta evenly over points every intervalSec, from prevTS + step up to
     * currentTS, with timestamps in milliseconds. Returns null for a rollup type other than
     * summation or average. The span must be at least one step for summation and one second for
     * average, otherwise the divisor is zero.
     */
    public static PerformanceMetric getPerformanceMetricCounterPoints(MetricInfo metric,
                                                                      String name,
                                                                      BigInteger delta,
                                                                      long prevTS,
                                                                      long currentTS,
                                                                      int intervalSec) {
        int deltaDivisor = 0;

        MetricDetails.RollupType rollupType = metric.getMetricDetails().getRollupType();
        long step = intervalSec * 1000L;

        switch (rollupType) {
            case summation:
                // Summation splits the delta across the points. For example, 900000 ms at a 300 s
                // step gives 3 points, so a delta of 300 gives 100 each.
                deltaDivisor = (int) ((currentTS - prevTS) / step);
                break;

            case average:
                // Average turns the delta into a per-second rate. For example, 1200 over 600 s
                // gives 2.
                deltaDivisor = (int) ((currentTS - prevTS) / 1000);
                break;

            default:
                logger.error("Invalid rollup type {} {}", rollupType, metric.getCanonicalName());
                return null;
        }

        // The division is on longs, so the remainder is dropped: 1000 over 3
        // points gives 333.
        long value = delta.longValue() / deltaDivisor;
        PerformanceMetric.Builder builder = PerformanceMetric.newBuilder();
        builder.setMetricName(metric.getCanonicalName());
        builder.setInstanceName(name);
        builder.setInterval(intervalSec);
        // prevTS gets no point; the first one lies one step after it.
        for (long t = prevTS + step; t <= currentTS; t += step) {
            builder.addTimeSeriesBuilder().setTimestamp(t).setLongValue(value);
        }
        return builder.build();
    }

    // This method does the following
    // Returns the adjustedValue (left of the return Pair), and
    // Returns the difference between the value and the value at the lower aligned ts,
    // so that the up sampled values are calculated correctly (right of the return Pair)
    public static Pair<BigInteger, BigInteger> getAdjustedCounter(BigInteger oldVal,
                                                                  BigInteger newVal,
                                                                  long prevTS,
                                                                  long currentTS,
                                                                  long alignedTS) {
        // Handle initial state
        if (oldVal == null) {
            // With no previous value, the new reading becomes the baseline and no delta is
            // reported.
            return Pair.of(newVal, BigInteger.ZERO);
        }

        // Handle normal case
        if (newVal.compareTo(oldVal) >= 0) {
            // Interpolates linearly to alignedTS. For example, old 1000 and new 1600 over prevTS 0
            // to currentTS 600000, with alignedTS 300000, give delta 300 and value 1300. currentTS
            // must differ from prevTS.
            BigInteger delta = newVal.subtract(oldVal);
            BigInteger alignedDelta = delta.multiply(BigInteger.valueOf(alignedTS - prevTS));
            BigInteger adjustedDelta = alignedDelta.divide(BigInteger.valueOf(currentTS - prevTS));

            return Pair.of(oldVal.add(adjustedDelta), adjustedDelta);
        }

        // Handle corner cases
        // Assumes the counters will never rollover more than once
        BigInteger ub = COUNT64MAX;
        // Distance past the bound to zero plus the new value. For example, old at the bound minus
        // 100 and new 50 give 151.
        BigInteger deltaFromUB = ub.subtract(oldVal).add(BigInteger.ONE);
        BigInteger totalDelta = deltaFromUB.add(newVal);
        BigInteger alignedTotalDelta = totalDelta.multiply(BigInteger.valueOf(alignedTS - prevTS));
        BigInteger adjustedDelta = alignedTotalDelta.divide(BigInteger.valueOf(currentTS - prevTS));

        // Handle wraparound
        // Sometimes the value can suddenly go to Zero, so we try to now detect that case
        if (adjustedDelta.compareTo(deltaFromUB) < 0) {
            return Pair.of(oldVal.add(adjustedDelta), adjustedDelta);
            // Finally, handle rollover to Zero case as the value of aligned TS lies between
            // the value and next TS -- i.e. there is a monotonic increase between two band
            // values
        } else {
            // The aligned point lies past the wrap, so the value restarts from zero with the part
            // of the delta beyond the bound.
            return Pair.of(adjustedDelta.subtract(deltaFromUB), adjustedDelta);
        }
    }

}
