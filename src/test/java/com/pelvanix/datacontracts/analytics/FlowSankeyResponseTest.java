/*
 * Checks that FlowSankeyResponse.mergeBuckets adds up the flow counts of buckets with the same
 * bounds from several jobs, both at the top level and inside the nested buckets.
 */
package com.pelvanix.datacontracts.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * Merging the Sankey buckets that several jobs computed.
 */
public class FlowSankeyResponseTest {

    /**
     * Builds a leaf bucket, whose child list is null.
     */
    private static FlowSankeyResponse.Bucket inner(long lower, long upper, long abnormal, long normal) {
        return new FlowSankeyResponse.Bucket(lower, upper, abnormal, normal, "microSecond", "range", null);
    }

    @Test
    public void countsAddUpLevelByLevel() {
        FlowSankeyResponse.Bucket job1 = new FlowSankeyResponse.Bucket(0, 10, 1, 2, "microSecond", "range",
                Arrays.asList(inner(0, 5, 1, 0), inner(5, 10, 0, 2)));
        FlowSankeyResponse.Bucket job2 = new FlowSankeyResponse.Bucket(0, 10, 3, 4, "microSecond", "range",
                Arrays.asList(inner(0, 5, 0, 4), inner(5, 10, 3, 0)));

        FlowSankeyResponse.Bucket merged = FlowSankeyResponse.mergeBuckets(Arrays.asList(job1, job2));

        assertEquals(0, merged.getLowerBound());
        assertEquals(10, merged.getUpperBound());
        // At the top level, abnormal is 1 + 3 = 4 and normal is 2 + 4 = 6, and the bounds 0 to 10
        // are kept.
        assertEquals(4, merged.getAbnormalFlowCount());
        assertEquals(6, merged.getNormalFlowCount());
        assertEquals(2, merged.getBuckets().size());
        // The 0-5 children merge to abnormal 1 + 0 = 1 and normal 0 + 4 = 4. The 5-10 children
        // merge to 0 + 3 = 3 and 2 + 0 = 2.
        assertEquals(1, merged.getBuckets().get(0).getAbnormalFlowCount());
        assertEquals(4, merged.getBuckets().get(0).getNormalFlowCount());
        assertEquals(3, merged.getBuckets().get(1).getAbnormalFlowCount());
        assertEquals(2, merged.getBuckets().get(1).getNormalFlowCount());
        // A merged leaf keeps a null child list rather than an empty one.
        assertNull(merged.getBuckets().get(0).getBuckets());
    }
}
