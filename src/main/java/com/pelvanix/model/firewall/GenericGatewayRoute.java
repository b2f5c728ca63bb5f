package com.pelvanix.model.firewall;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class GenericGatewayRoute {
    private String interfaceName;
    private String network;
    private String nextHop;

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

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
