package com.pelvanix.model.core.utils;

/**
 * Helpers for NSXT model.
 */
public final class NSXTModelUtils {
    private NSXTModelUtils() {
    }
}
