package com.pelvanix.model.core.utils;

/**
 * Helpers for PAN.
 */
public final class PANHelper {
    private PANHelper() {
    }
}
