package com.pelvanix.graph.traversal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State carried along one graph traversal: the errors met on the way, by the key of the element
 * where each arose (e.g. a model key string), in the order they were met.
 */
public class TraversalContext {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String key, String message) {
        errors.put(key, message);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** @return the errors by key; the map is the context's own, so callers may add to it */
    public Map<String, String> getErrors() {
        return errors;
    }
}
