package com.pelvanix.events.firewall.mask;

import com.google.common.collect.Sets;
import com.pelvanix.model.denormalized.IPNumericRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RangeMaskingHelper {
	/**
	 * Thirty-two bytes: four longs of eight bytes each.
	 */
	public final static int RANGE_SIZE_BYTES = Long.BYTES * 4;
	/**
	 * Defines a range be [start, end] where start and end are inclusive.
	 *
	 */
	public final static class Range {
		public final long start;
		public final long end;
	
		public Range(long start, long end) {
			this.start = start;
			this.end = end;
		}
	
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			Range range = (Range) o;
			
			return start == range.start && end == range.end;
		}
	
		@Override
		public int hashCode() {
			return 31 * Long.hashCode(start) + Long.hashCode(end);
		}
	
		@Override
		public String toString() {
			return String.format("(%d,%d)", start, end);
		}
		
	}

	/**
	 * When isAny is true, numericRanges is ignored and may be null.
	 */
	public static Set<Range> convertIPNumericRanges(Collection<IPNumericRange> numericRanges, boolean isAny) {
		if (isAny) {
			return getAnyNumericRanges();
		}
		return convertIPNumericRanges(numericRanges);
	}
	
	public static Set<Range> convertIPNumericRanges(Collection<IPNumericRange> numericRanges) {
		return numericRanges.stream().map(range -> new Range(range.getStart(), range.getEnd())).collect(Collectors.toSet());
	}
	
	/**
	 * Covers 0 to Long.MAX_VALUE. The getter returns a new set on each call, so callers may change
	 * it.
	 */
	private static final Range ANY_RANGE = new Range(0, Long.MAX_VALUE);
	public static Set<Range> getAnyNumericRanges() {
		return Sets.newHashSet(ANY_RANGE);
	}

	/**
	 * Checks to see if ranges1 is a subset of range2.
	 * This function requires range1 and range2 to be non-overlapping and sorted.
	 * Consider example -
	 * ranges1: { [1,2], [3,5], [8,10] }
	 * ranges2: { [1,3], [4,8], [9,12] }
	 * consider example 1 -
	 * {[1,2], [3,5]} is subset of {[1,5]}  : true
	 * {[1,2], [3,5]} is subset of {[1,4]}  : false
	 * {[1,2]} is subset of {[1,2]} : true
	 * {[1,2]} is subset of {[3,5]}  : false
	 */
	public static boolean isSubset(Range[] ranges1 ,Range[] ranges2) {
		// it is assumed range1 and range2 arrays are sorted
		int r1Index = 0;
		int r2Index = 0;
		// Each ranges1 entry must lie inside a single ranges2 entry. Against {[1,3],[4,8]}, the
		// range [3,5] fails even though together they cover it, so merge ranges2 first. An empty
		// ranges1 returns true.
		while (r1Index < ranges1.length) {
			if(r2Index >= ranges2.length) {
				return false;
			}
			Range range1 = ranges1[r1Index];
			Range range2 = ranges2[r2Index];
			if(range1.start >= range2.start && range1.end <= range2.end) {
				r1Index++;
			} else if (range1.start > range2.end){
				r2Index++;
			} else {
				// range1 begins before range2 or runs past its end. ranges2 is sorted, so no later
				// entry can contain it.
				return false;
			}
		}
		return true;
	}

	/**
	 * This function sorts, combines, and removes overlapping ranges.
	 */
	public static Range[] getSortedNonOverlappingRanges(Set<Range> inputRangeSet) {

		// Needed because the merge below reads element 0.
		if(inputRangeSet.isEmpty()) {
			return new Range[0];
		}

		List<Range> inputRangeList = new ArrayList<>(inputRangeSet);
		List<Range> outputRangeSet = new ArrayList<>();

		Comparator<Range> rangeSorter = ((Range o1, Range o2) -> {
			if (o1.start == o2.start) {
				return Long.compare(o1.end, o2.end);
			}
			return Long.compare(o1.start, o2.start);
		});

		inputRangeList.sort(rangeSorter);

		Range currRange = inputRangeList.get(0);
		long currStart = currRange.start;
		long currEnd = currRange.end;

		for (int i = 1; i < inputRangeList.size(); i++){
			currRange = inputRangeList.get(i);
			// Merges touching ranges as well as overlapping ones: [1,3] and [4,6] become [1,6]
			// because 4 <= 3 + 1.
			if (currEnd == Long.MAX_VALUE || currRange.start <= currEnd + 1) {
				currEnd = Math.max(currEnd, currRange.end);
			} else {
				Range outputRange = new Range(currStart, currEnd);
				outputRangeSet.add(outputRange);
				currStart = currRange.start;
				currEnd = currRange.end;
			}
		}

		Range outputRange = new Range(currStart, currEnd);
		outputRangeSet.add(outputRange);

		return outputRangeSet.toArray(new Range[outputRangeSet.size()]);
	}

}
