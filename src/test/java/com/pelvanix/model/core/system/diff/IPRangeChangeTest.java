package com.pelvanix.model.core.system.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.denormalized.IPNumericRangeSet;
import com.pelvanix.model.protobufs.PropertyChange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IPRangeChangeTest {

    private static IPNumericRange range(long start, long end) {
        return IPNumericRange.newBuilder().setStart(start).setEnd(end).build();
    }

    private static IPNumericRangeSet set(List<IPNumericRange> ranges) {
        return IPNumericRangeSet.newBuilder().addAllRanges(ranges).build();
    }

    @Test
    public void sameAddressesGiveNoChangeOnceRangesAreMerged() {
        List<IPNumericRange> merged = IpAddressUtils.getNonOverlappingSortedIPNumericRanges(
                Arrays.asList(range(20, 30), range(1, 5), range(3, 9), range(10, 12), range(22, 25)));
        assertEquals(Arrays.asList(range(1, 12), range(20, 30)), merged);

        List<IPNumericRange> same = IpAddressUtils.getNonOverlappingSortedIPNumericRanges(
                Arrays.asList(range(1, 12), range(20, 30)));
        assertFalse(new ProtoMessageDiffer().same(set(merged), set(same), Collections.emptySet()).hasChanged());
    }

    @Test
    public void reportsAddedAndDeletedRanges() {
        ChangeResult result = new ProtoMessageDiffer().same(set(Arrays.asList(range(1, 5), range(7, 9))),
                set(Arrays.asList(range(1, 5), range(20, 30))), Collections.emptySet());
        assertTrue(result.hasChanged());
        PropertyChange change = result.getEffectiveChanges().get(0);
        assertEquals("ranges", change.getPropertyPath());
        assertEquals(Collections.singletonList("start: 20 end: 30"), change.getAddedToCollectionList());
        assertEquals(Collections.singletonList("start: 7 end: 9"), change.getDeletedFromCollectionList());
    }
}
