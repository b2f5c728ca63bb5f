package com.pelvanix.model.core.routing;

/**
 * Helpers for unknown route.
 */
public final class UnknownRoute {
    private UnknownRoute() {
    }
}
