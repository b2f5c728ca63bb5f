package com.pelvanix.model.core.utils;

/**
 * Helpers for range merger.
 */
public final class RangeMerger {
    private RangeMerger() {
    }
}
