package com.pelvanix.model.core.routing;

/**
 * A route of a gateway: a destination network and its next hop (cross-part: only the type, as the
 * vendor models' fields use it).
 */
public class GatewayRoute {

    private String network;
    private String nextHop;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNextHop() {
        return nextHop;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }
}
