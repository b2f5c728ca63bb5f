/*
 * Checks the merging of numeric IP ranges into a sorted, non-overlapping list and the numeric
 * range produced for a network address.
 */
package com.pelvanix.model.core.utils;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.denormalized.IPNumericRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class IpAddressUtilsRangesTest {

    private static IPNumericRange range(long start, long end) {
        return IPNumericRange.newBuilder().setStart(start).setEnd(end).build();
    }

    @Test
    public void mergesOverlappingAndAdjacentRangesInOrder() {
        // Worked case: 3-4 lies inside 1-5 and 6-8 starts right after 5, so the three join as 1-8.
        // 20-30 and 25-40 overlap into 20-40, and the single-address 50-50 stays alone. The
        // shuffled input comes back sorted by start.
        List<IPNumericRange> merged = IpAddressUtils.getNonOverlappingSortedIPNumericRanges(
                Arrays.asList(range(20, 30), range(1, 5), range(6, 8), range(25, 40), range(50, 50), range(3, 4)));
        assertEquals(Arrays.asList(range(1, 8), range(20, 40), range(50, 50)), merged);
    }

    @Test
    public void numericRangeOfANetwork() {
        Set<IPNumericRange> ranges = IpAddressUtils.getNumericRanges(Collections.emptyList(),
                Collections.singletonList(IpAddress.create("10.0.0.7", 30)));
        IPNumericRange r = ranges.iterator().next();
        assertEquals(IpAddressUtils.ipToLong("10.0.0.4"), r.getStart());
        assertEquals(IpAddressUtils.ipToLong("10.0.0.7"), r.getEnd());
    }
}
