/*
 * Holds one static route as four strings: network, next hop, interface name and source protocol.
 * It is a plain value holder that does not extend BaseDataEntity and has no entity type; every
 * field is null until set, and nothing here checks any format.
 */
package com.pelvanix.model.core;

/**
 * A static route, as part of the model.
 */
public class StaticRoute {
    private String interfaceName;
    private String network;
    private String nextHop;
    private String sourceProtocol;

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

    public String getSourceProtocol() {
        return sourceProtocol;
    }

    public void setSourceProtocol(String sourceProtocol) {
        this.sourceProtocol = sourceProtocol;
    }
}
