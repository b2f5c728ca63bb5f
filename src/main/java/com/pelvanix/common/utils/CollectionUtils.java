package com.pelvanix.common.utils;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Null-safe views of collections (a null collection reads as an empty one), and combinations.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> List<T> emptyIfNull(List<T> items) {
        return items == null ? Collections.emptyList() : items;
    }

    public static <T> Set<T> emptyIfNull(Set<T> items) {
        return items == null ? Collections.emptySet() : items;
    }

    public static <T> Collection<T> emptyIfNull(Collection<T> items) {
        return items == null ? Collections.emptyList() : items;
    }

    public static <T> Iterable<T> emptyIfNull(Iterable<T> items) {
        return items == null ? Collections.emptyList() : items;
    }

    public static <K, V> Map<K, V> emptyIfNull(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : map;
    }

    public static JsonArray emptyIfNull(JsonArray array) {
        return array == null ? new JsonArray() : array;
    }

    /** @return the collection's size, 0 for null */
    /** Adds every item of the iterable to the collection. */
    public static <T> void addAll(Iterable<? extends T> items, Collection<T> into) {
        for (T item : items) {
            into.add(item);
        }
    }

    public static int safeSize(Collection<?> items) {
        return items == null ? 0 : items.size();
    }

    /** @return an element of the collection chosen at random, or null when it is null or empty */
    public static <T> T getRandomElement(Collection<T> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        int index = ThreadLocalRandom.current().nextInt(items.size());
        Iterator<T> it = items.iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }

    /**
     * @return every way of taking one element from each list, in order: the cartesian product, e.g.
     * [[a, b], [c]] gives [[a, c], [b, c]]; empty when any list is empty, [[]] for no lists
     */
    public static <T> List<List<T>> permutations(List<List<T>> lists) {
        List<List<T>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<T> choices : lists) {
            List<List<T>> longer = new ArrayList<>();
            for (List<T> prefix : result) {
                for (T choice : choices) {
                    List<T> combination = new ArrayList<>(prefix);
                    combination.add(choice);
                    longer.add(combination);
                }
            }
            result = longer;
        }
        return result;
    }
}
