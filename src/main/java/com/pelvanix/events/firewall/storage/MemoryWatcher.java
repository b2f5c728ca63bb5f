/*
 * Keeps a set of Sizeable objects, some of them named, and compares the sum of their size
 * estimates against a byte limit. Callers register structures with watch, drop them with unwatch,
 * and poll isMemoryLimitExceeded or getSizesString. Sizes are recomputed on every call.
 */
package com.pelvanix.events.firewall.storage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.events.firewall.mask.MaskingConfig;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class MemoryWatcher {

    /**
     * Identity-based: SizeableMap inherits content equality from ConcurrentHashMap, so two equal
     * maps would otherwise count as one.
     */
    private final Set<Object> objectsToWatch = Sets.newIdentityHashSet();
    private final Map<Object, String> objectNameMap = Maps.newIdentityHashMap();
    private final long memoryLimitInBytes;

    public MemoryWatcher(MaskingConfig maskingConfig) {
        // Converts megabytes to bytes, e.g. 512 becomes 536870912.
        this(maskingConfig.getMemoryLimitMb() * SizeHelper.MB_TO_BYTES);
    }

    public MemoryWatcher(long memoryLimitInBytes) {
        this.memoryLimitInBytes = memoryLimitInBytes;
    }

    public void watch(Sizeable obj) {
        watch(obj, null);
    }

    public void watch(Sizeable obj, String name) {
        if (obj != null) {
            objectsToWatch.add(obj);

            if (name != null) {
                objectNameMap.put(obj, name);
            }
        }
    }

    public void unwatch(Sizeable obj) {
        if (obj != null) {
            objectsToWatch.remove(obj);
            objectNameMap.remove(obj);
        }
    }

    public long getSizeInBytes() {
        return objectsToWatch.stream()
            .mapToLong(obj -> ((Sizeable) obj).getSizeInBytes())
            .sum();
    }

    public boolean isMemoryLimitExceeded() {
        // Strictly greater, so a total equal to the limit still passes.
        return getSizeInBytes() > memoryLimitInBytes;
    }

    public String getSizesString() {
        StringJoiner joiner = new StringJoiner(",");
        objectsToWatch.forEach(obj -> {
            String objName = objectNameMap.getOrDefault(obj, obj.getClass().getSimpleName());
            // Each entry reads like " name=1.50Mb", using the simple class name when no name was
            // given.
            joiner.add(String.format(" %s=%.2fMb", objName, (float) ((Sizeable) obj).getSizeInBytes() / SizeHelper.MB_TO_BYTES));
        });
        return "[" + joiner.toString() + "]";
    }

    @VisibleForTesting
    public Set<Object> getWatchedObjects() {
        return objectsToWatch;
    }
}
