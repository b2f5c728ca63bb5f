package com.pelvanix.collections;

import com.koloboke.collect.map.hash.HashLongLongMap;
import com.koloboke.collect.map.hash.HashLongLongMaps;
import com.koloboke.collect.set.hash.HashLongSet;
import com.koloboke.collect.set.hash.HashLongSets;

/**
 * Primitive long collections: Mutable ones allow adds and removes, Updatable ones adds only
 * (removes throw).
 */
public final class Koloboke {

    private Koloboke() {
    }

    public static final class Mutable {
        private Mutable() {
        }

        public static HashLongSet longSet() {
            return HashLongSets.newMutableSet();
        }

        public static HashLongSet longSet(int expectedSize) {
            return HashLongSets.newMutableSet(expectedSize);
        }

        /** @return a map whose get() of an absent key gives defaultValue */
        public static HashLongLongMap longLongMap(long defaultValue) {
            return HashLongLongMaps.getDefaultFactory().withDefaultValue(defaultValue).newMutableMap();
        }
    }

    public static final class Updatable {
        private Updatable() {
        }

        public static HashLongSet longSet() {
            return HashLongSets.newUpdatableSet();
        }

        public static HashLongSet longSet(int expectedSize) {
            return HashLongSets.newUpdatableSet(expectedSize);
        }
    }
}
