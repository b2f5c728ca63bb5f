package com.pelvanix.common.utils;

import com.google.gson.JsonArray;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe views of collections: a null collection reads as an empty one.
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
}
