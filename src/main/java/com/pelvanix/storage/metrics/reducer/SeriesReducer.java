package com.pelvanix.storage.metrics.reducer;

import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.storage.metrics.AggState;
import com.pelvanix.storage.metrics.MetricStore;
import java.util.Optional;

/**
 * Reduces points (of several series at one time, or of one series over a bucket) to one value by
 * the metric's rollup: their average, sum, latest, maximum, minimum or percentile.
 */
public class SeriesReducer {

    private final MetricDetails.RollupType rollupType;
    private final AggState state = new AggState();
    private int pointSecs;

    public SeriesReducer(MetricDetails.RollupType rollupType) {
        this.rollupType = rollupType;
    }

    public void addPoint(MetricStore.MetricPoint point) {
        state.addValue(point.value, rollupType, false);
        pointSecs = point.resolutionSecs;
    }

    /** @return the reduced value at the resolution, or empty when no point was added */
    public Optional<Double> get(int resolutionSecs) {
        if (state.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of((double) state.reduce(rollupType, resolutionSecs, pointSecs == 0 ? resolutionSecs : pointSecs));
    }
}
