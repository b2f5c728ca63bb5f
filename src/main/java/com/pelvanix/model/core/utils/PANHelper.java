package com.pelvanix.model.core.utils;

/**
 * Helpers for panhelper.
 */
public final class PANHelper {
    private PANHelper() {
    }
}
