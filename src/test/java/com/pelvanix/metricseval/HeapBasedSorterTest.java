/*
 * Checks that HeapBasedSorter, given a capacity, a direction and a comparator, keeps only that
 * many of the best elements and iterates them in sorted order.
 */
package com.pelvanix.metricseval;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class HeapBasedSorterTest {

    @Test
    public void keepsTheTopElementsInSortOrder() {
        HeapBasedSorter<Integer> desc = new HeapBasedSorter<>(3, SortSpec.Dir.DESC, Comparator.naturalOrder());
        HeapBasedSorter<Integer> asc = new HeapBasedSorter<>(2, SortSpec.Dir.ASC, Comparator.naturalOrder());
        // From 5,1,9,7,3,9 the descending sorter of size 3 should keep 9,9,7, with both 9s kept,
        // and the ascending sorter of size 2 should keep 1,3.
        for (int v : new int[] {5, 1, 9, 7, 3, 9}) {
            desc.add(v);
            asc.add(v);
        }
        assertEquals(Arrays.asList(9, 9, 7), Lists.newArrayList(desc));
        assertEquals(Arrays.asList(1, 3), Lists.newArrayList(asc));
    }
}
