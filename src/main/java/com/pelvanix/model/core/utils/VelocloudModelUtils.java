package com.pelvanix.model.core.utils;

/**
 * Helpers for velocloud model.
 */
public final class VelocloudModelUtils {
    private VelocloudModelUtils() {
    }
}
