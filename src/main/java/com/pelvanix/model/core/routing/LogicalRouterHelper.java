package com.pelvanix.model.core.routing;

/**
 * Helpers for logical router.
 */
public final class LogicalRouterHelper {
    private LogicalRouterHelper() {
    }
}
