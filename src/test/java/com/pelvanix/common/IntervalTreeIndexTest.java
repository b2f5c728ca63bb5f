/*
 * Checks that the interval index returns every stored interval overlapping a query range, in start
 * order, with closed bounds so a touching endpoint counts.
 */
package com.pelvanix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class IntervalTreeIndexTest {

    @Test
    public void findsEveryOverlappingIntervalInStartOrder() {
        IntervalTreeIndex<String> index = new IntervalTreeIndex<>(Arrays.asList(
                new IntervalTreeIndex.Node<>(10, 20, "a"),
                new IntervalTreeIndex.Node<>(0, 100, "wide"),
                new IntervalTreeIndex.Node<>(30, 30, "point"),
                new IntervalTreeIndex.Node<>(15, 40, "b"),
                new IntervalTreeIndex.Node<>(50, 60, "c")));
        // 18 lies in wide [0,100], a [10,20] and b [15,40], but not in point or c.
        assertEquals(Arrays.asList("wide", "a", "b"), values(index.find(18, 18)));
        assertEquals(Arrays.asList("wide", "b", "point"), values(index.find(30, 30)));
        // The range takes in a and c although only their endpoints 20 and 50 touch it.
        assertEquals(Arrays.asList("wide", "a", "b", "point", "c"), values(index.find(20, 50)));
        // A range past every end, and an empty index, match nothing.
        assertTrue(index.find(101, 200).isEmpty());
        assertTrue(new IntervalTreeIndex<String>(new ArrayList<>()).find(0, 0).isEmpty());
    }

    private static List<String> values(List<IntervalTreeIndex.Node<String>> nodes) {
        return nodes.stream().map(n -> n.val).collect(Collectors.toList());
    }
}
