package com.pelvanix.model.core.utils;

/**
 * Helpers for diff.
 */
public final class DiffUtils {
    private DiffUtils() {
    }
}
