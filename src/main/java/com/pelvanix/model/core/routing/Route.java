package com.pelvanix.model.core.routing;

/**
 * A route of a router.
 */
public class Route {
}
