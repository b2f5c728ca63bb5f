/*
 * Keeps a thread-safe map from task ID to a tracked value, so tasks can be registered, removed and
 * listed concurrently.
 */
package com.pelvanix.programs.publish;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

/**
 * Tracks active tasks by task ID.
 */
public class TaskTracker<T>  {
    private ConcurrentMap<Long, T> map = new ConcurrentHashMap<>();

    public void track(long taskId, T t) {
        // A duplicate ID is ignored, and the first value stays registered.
        map.putIfAbsent(taskId, t);
    }

    public void untrack(long taskId) {
        map.remove(taskId);
    }

    public Stream<T> getAll() {
        return map.entrySet().stream().map(Map.Entry::getValue);
    }
}
