/*
 * Holds one route: a link to its context, plus interface name, network, next hop and route type as
 * unparsed strings, on top of ACIBase's id, manager id and name.
 */
package com.pelvanix.model.cisco.aci;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIRoute extends ACIBase {
    private ACIReference context;
    private String interfaceName;
    /**
     * Network and next hop are stored as given, with no check that they are valid addresses or
     * prefixes, so a blank or malformed value reaches readers unchanged.
     */
    private String network;
    private String nextHop;
    private String routeType;

    public ACIReference getContext() {
        return context;
    }

    public void setContext(ACIReference context) {
        this.context = context;
    }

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

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }
}
