package com.pelvanix.metricseval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Keeps the first capacity elements in sort order out of any number added, using a heap of that
 * size: in ASC order the smallest, in DESC order the largest. iterator() gives them in sort order.
 */
public class HeapBasedSorter<T> implements Iterable<T> {

    private final int capacity;
    private final Comparator<? super T> order;
    /** Heap whose head is the element that would go first: the last one in sort order. */
    private final PriorityQueue<T> heap;

    public HeapBasedSorter(int capacity, SortSpec.Dir dir, Comparator<? super T> comparator) {
        this.capacity = capacity;
        Comparator<T> c = (a, b) -> comparator.compare(a, b);
        this.order = dir == SortSpec.Dir.DESC ? c.reversed() : c;
        this.heap = new PriorityQueue<>(Math.max(1, Math.min(capacity, 1024)), this.order.reversed());
    }

    public void add(T element) {
        if (capacity <= 0) {
            return;
        }
        if (heap.size() < capacity) {
            heap.add(element);
        } else if (order.compare(element, heap.peek()) < 0) {
            heap.poll();
            heap.add(element);
        }
    }

    public int size() {
        return heap.size();
    }

    @Override
    public Iterator<T> iterator() {
        List<T> sorted = new ArrayList<>(heap);
        sorted.sort(order);
        return sorted.iterator();
    }
}
