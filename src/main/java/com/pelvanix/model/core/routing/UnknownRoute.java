package com.pelvanix.model.core.routing;

/**
 * A route that stands for a hop the path computation could not match to a known route: it has no
 * network, next hop or labels, only its place in the path.
 */
public class UnknownRoute extends Route {

    public static UnknownRoute createUnknownRoute() {
        return new UnknownRoute();
    }
}
