package com.pelvanix.model.core.utils;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.denormalized.IPNumericRange;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class IpNumericRangeMergeTest {

    private static IPNumericRange range(long start, long end) {
        return IPNumericRange.newBuilder().setStart(start).setEnd(end).build();
    }

    @Test
    public void mergesOverlappingAndAdjacentRangesInOrder() {
        List<IPNumericRange> merged = IpAddressUtils.getNonOverlappingSortedIPNumericRanges(Arrays.asList(
                range(50, 60), range(1, 10), range(5, 20), range(21, 30), range(40, 45), range(42, 44)));
        assertEquals(Arrays.asList(range(1, 30), range(40, 45), range(50, 60)), merged);
    }
}
