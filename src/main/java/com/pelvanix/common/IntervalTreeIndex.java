package com.pelvanix.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A static interval tree: closed intervals [start, end] with a value each, built once, queried
 * for the intervals that overlap a range. The nodes are kept sorted by start; the implicit
 * balanced tree over that array (middle element as root) keeps for each subtree the largest end,
 * so a query skips every subtree that ends before the range.
 *
 * @param <T> the type of the values
 */
public class IntervalTreeIndex<T> {

    /** One interval and its value. */
    public static class Node<T> {
        public final long start;
        public final long end;
        public final T val;

        public Node(long start, long end, T val) {
            this.start = start;
            this.end = end;
            this.val = val;
        }

        @Override
        public String toString() {
            return "[" + start + "," + end + "]=" + val;
        }
    }

    private final List<Node<T>> nodes;
    /** maxEnd[i]: largest end in the subtree whose root is the middle of the range owning i */
    private final long[] maxEnd;

    public IntervalTreeIndex(List<Node<T>> nodes) {
        this.nodes = new ArrayList<>(nodes);
        this.nodes.sort(Comparator.comparingLong((Node<T> n) -> n.start).thenComparingLong(n -> n.end));
        this.maxEnd = new long[this.nodes.size()];
        build(0, this.nodes.size() - 1);
    }

    private long build(int lo, int hi) {
        if (lo > hi) {
            return Long.MIN_VALUE;
        }
        int mid = (lo + hi) >>> 1;
        long max = Math.max(nodes.get(mid).end, Math.max(build(lo, mid - 1), build(mid + 1, hi)));
        maxEnd[mid] = max;
        return max;
    }

    /**
     * @return the nodes whose interval overlaps [start, end], in order of start
     */
    public List<Node<T>> find(long start, long end) {
        List<Node<T>> found = new ArrayList<>();
        find(0, nodes.size() - 1, start, end, found);
        return found;
    }

    private void find(int lo, int hi, long start, long end, List<Node<T>> found) {
        if (lo > hi) {
            return;
        }
        int mid = (lo + hi) >>> 1;
        if (maxEnd[mid] < start) {
            return;
        }
        find(lo, mid - 1, start, end, found);
        Node<T> node = nodes.get(mid);
        if (node.start > end) {
            // this node and every node to its right start after the range
            return;
        }
        if (node.end >= start) {
            found.add(node);
        }
        find(mid + 1, hi, start, end, found);
    }
}
