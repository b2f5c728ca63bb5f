package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.Range;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for range merger.
 */
public final class RangeMerger {
    private RangeMerger() {
    }

    /**
     * @return new ranges, by start, each the union of input ranges that overlap one another
     *         (directly or through others); e.g. 1-5, 4-8 and 10-12 give 1-8 and 10-12. The input
     *         is not changed.
     */
    public static List<Range> mergeOverlapping(List<? extends Range> ranges) {
        List<Range> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparing(Range::getStart));
        List<Range> merged = new ArrayList<>();
        Range current = null;
        for (Range range : sorted) {
            if (current != null && range.getStart() <= current.getEnd()) {
                current.setEnd(Math.max(current.getEnd(), range.getEnd()));
            } else {
                current = new Range(range.getStart(), range.getEnd());
                merged.add(current);
            }
        }
        return merged;
    }
}
