package com.pelvanix.model.core.routing;

/**
 * The routing configuration of a router.
 */
public class RouterConfig {
}
