package com.pelvanix.model.datamodel;

import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.MetricInfo;

/**
 * Helpers over the {@link DataModel}.
 */
public final class DataModelUtils {

    private DataModelUtils() {
    }

    /**
     * @return how values of the metric are rolled up over time
     * @throws IllegalArgumentException for a metric the data model does not know
     */
    public static MetricDetails.RollupType getRollupType(DataModel dataModel, String metricName) {
        return rollupOf(dataModel.getMetricInfo(metricName), metricName);
    }

    public static MetricDetails.RollupType getRollupType(DataModel dataModel, int numericId) {
        return rollupOf(dataModel.getMetricInfo(numericId), String.valueOf(numericId));
    }

    private static MetricDetails.RollupType rollupOf(MetricInfo info, String metric) {
        if (info == null) {
            throw new IllegalArgumentException("Unknown metric " + metric);
        }
        return info.getMetricDetails().getRollupType();
    }
}
