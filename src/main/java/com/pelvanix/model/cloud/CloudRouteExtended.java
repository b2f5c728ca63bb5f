/*
 * Holds one route of a route table as read from JSON: the destination range, its next hop address
 * and its next hop type, all kept as the strings received.
 */
package com.pelvanix.model.cloud;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudRouteExtended {
    private String id;
    private String ipCidrRange;
    private String name;
    private String nextHopIpAddress;
    /**
     * Carries the vendor's text, such as "VnetLocal", which matches AzureNextHopType.getValue()
     * and not the constant name, so AzureNextHopType.valueOf cannot parse it.
     */
    private String nextHopType;
    private String state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIpCidrRange() {
        return ipCidrRange;
    }

    public void setIpCidrRange(String ipCidrRange) {
        this.ipCidrRange = ipCidrRange;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextHopIpAddress() {
        return nextHopIpAddress;
    }

    public void setNextHopIpAddress(String nextHopIpAddress) {
        this.nextHopIpAddress = nextHopIpAddress;
    }

    public String getNextHopType() {
        return nextHopType;
    }

    public void setNextHopType(String nextHopType) {
        this.nextHopType = nextHopType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
