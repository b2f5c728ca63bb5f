package com.pelvanix.model.core.routing;

/**
 * A route that a path went by but that is not known: it stands for a VRF's hop on a path when no
 * route of that VRF could be told, and carries no network, next hop or labels.
 */
public class UnknownRoute extends Route {

    public static UnknownRoute createUnknownRoute() {
        return new UnknownRoute();
    }
}
