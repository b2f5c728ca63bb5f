package com.pelvanix.model.core.routing;

/**
 * A route redistribution rule, as part of the model.
 */
public class RouteRedistributionRule {
}
