package com.pelvanix.model.core.routing;

/**
 * A route label, as part of the model.
 */
public class RouteLabel {
}
