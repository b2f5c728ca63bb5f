package com.pelvanix.model.core.utils;

/**
 * Helpers for nsxtmodel.
 */
public final class NSXTModelUtils {
    private NSXTModelUtils() {
    }
}
