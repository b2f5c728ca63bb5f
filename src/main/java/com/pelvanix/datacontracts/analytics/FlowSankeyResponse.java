package com.pelvanix.datacontracts.analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Flow counts for a Sankey chart of network performance: buckets of a measure (e.g. latency in
 * microseconds) with the number of normal and abnormal flows in each, and the finer buckets of
 * each first-level bucket.
 */
public class FlowSankeyResponse {

    /**
     * Merges the buckets that several jobs computed for the same range: the counts add up, and
     * the inner buckets are merged position by position in the same way. The range, unit and type
     * are those of the first bucket. The inner lists must cover the same ranges in the same order
     * (a job that has none contributes nothing).
     */
    public static Bucket mergeBuckets(List<Bucket> buckets) {
        Bucket first = buckets.get(0);
        long abnormal = 0;
        long normal = 0;
        List<List<Bucket>> innerByPosition = new ArrayList<>();
        boolean anyInner = false;
        for (Bucket bucket : buckets) {
            abnormal += bucket.abnormalFlowCount;
            normal += bucket.normalFlowCount;
            if (bucket.buckets == null) {
                continue;
            }
            anyInner = true;
            for (int i = 0; i < bucket.buckets.size(); i++) {
                if (innerByPosition.size() <= i) {
                    innerByPosition.add(new ArrayList<>());
                }
                innerByPosition.get(i).add(bucket.buckets.get(i));
            }
        }
        List<Bucket> inner = null;
        if (anyInner) {
            inner = new ArrayList<>();
            for (List<Bucket> same : innerByPosition) {
                inner.add(mergeBuckets(same));
            }
        }
        return new Bucket(first.lowerBound, first.upperBound, abnormal, normal, first.unit, first.type, inner);
    }

    /** One range of the measure with its flow counts. */
    public static class Bucket implements Serializable {
        private static final long serialVersionUID = 1L;

        private final long lowerBound;
        private final long upperBound;
        private final long abnormalFlowCount;
        private final long normalFlowCount;
        private final String unit;
        private final String type;
        private final List<Bucket> buckets;

        public Bucket(long lowerBound, long upperBound, long abnormalFlowCount, long normalFlowCount, String unit,
                      String type, List<Bucket> buckets) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.abnormalFlowCount = abnormalFlowCount;
            this.normalFlowCount = normalFlowCount;
            this.unit = unit;
            this.type = type;
            this.buckets = buckets;
        }

        public long getLowerBound() {
            return lowerBound;
        }

        public long getUpperBound() {
            return upperBound;
        }

        public long getAbnormalFlowCount() {
            return abnormalFlowCount;
        }

        public long getNormalFlowCount() {
            return normalFlowCount;
        }

        public String getUnit() {
            return unit;
        }

        public String getType() {
            return type;
        }

        /** The finer buckets within this one, null for a bucket of the finest level. */
        public List<Bucket> getBuckets() {
            return buckets;
        }
    }
}
