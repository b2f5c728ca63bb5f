package com.pelvanix.model.core.utils;

/**
 * Helpers for model.
 */
public final class ModelUtils {
    private ModelUtils() {
    }
}
