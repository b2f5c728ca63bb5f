package com.pelvanix.model.core.routing;

/**
 * A routing advertisement, as part of the model.
 */
public class RoutingAdvertisement {
}
