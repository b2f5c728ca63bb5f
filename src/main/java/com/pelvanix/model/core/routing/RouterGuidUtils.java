package com.pelvanix.model.core.routing;

/**
 * Helpers for router guid.
 */
public final class RouterGuidUtils {
    private RouterGuidUtils() {
    }
}
