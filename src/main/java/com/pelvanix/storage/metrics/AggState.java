package com.pelvanix.storage.metrics;

import com.pelvanix.model.protobufs.MetricDetails;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The running aggregate of the points of one metric in one bucket: the number of points and the
 * value that the metric's rollup keeps (their sum, the maximum, the minimum or the latest), with
 * every point kept for the percentile rollups. {@link #reduce} gives the bucket's rolled-up value.
 */
public class AggState {

    private int count;
    private double value;
    private final List<Double> values = new ArrayList<>();

    /** Empties the bucket. */
    public void reset() {
        count = 0;
        value = 0;
        values.clear();
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int getCount() {
        return count;
    }

    /** @return the value kept so far (for summation, average and rate average, the sum), rounded */
    public long getValue() {
        return Math.round(value);
    }

    /**
     * Adds a point to the bucket as the rollup type keeps it.
     *
     * @param replace true when the value stands for the whole bucket so far (a point already rolled
     *                up), which then holds only this value
     */
    public void addValue(double pointValue, MetricDetails.RollupType rollupType, boolean replace) {
        if (replace) {
            reset();
        }
        switch (rollupType) {
            case maximum:
                value = count == 0 ? pointValue : Math.max(value, pointValue);
                break;
            case minimum:
                value = count == 0 ? pointValue : Math.min(value, pointValue);
                break;
            case latest:
                value = pointValue;
                break;
            default:
                value += pointValue;
                break;
        }
        values.add(pointValue);
        count++;
    }

    /**
     * @param resolutionSecs the bucket's length
     * @param pointSecs      the resolution of the points added
     * @return the rolled-up value of the bucket: the average, sum, latest, maximum or minimum of its
     *         points, the 90th/95th percentile, or for rate average the sum spread over the
     *         bucket's point intervals (rounded up)
     */
    public long reduce(MetricDetails.RollupType rollupType, int resolutionSecs, int pointSecs) {
        if (count == 0) {
            return 0;
        }
        switch (rollupType) {
            case average:
                return Math.round(value / count);
            case percentile_90:
                return percentile(90);
            case percentile_95:
                return percentile(95);
            case rate_average:
                long intervals = Math.max(1, resolutionSecs / Math.max(1, pointSecs));
                return (long) Math.ceil(value / intervals);
            default:
                return Math.round(value);
        }
    }

    private long percentile(int p) {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int index = (int) Math.ceil(p / 100.0 * sorted.size()) - 1;
        return Math.round(sorted.get(Math.max(0, index)));
    }
}
