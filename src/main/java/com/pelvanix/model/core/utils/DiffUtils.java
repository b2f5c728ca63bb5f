package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.system.DiffObject;

import java.util.Objects;

/**
 * Helpers for diff.
 */
public final class DiffUtils {
    private DiffUtils() {
    }

    /**
     * The change of one field from its old to its new value, or null when the two are equal
     * (e.g. two sets holding the same references).
     */
    public static DiffObject diff(String path, Object oldValue, Object newValue) {
        return Objects.equals(oldValue, newValue) ? null : new DiffObject(path, oldValue, newValue);
    }
}
