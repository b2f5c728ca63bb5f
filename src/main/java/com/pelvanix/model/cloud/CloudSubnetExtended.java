/*
 * Holds a public-cloud subnet as read from JSON: its address range and region as strings and its
 * route table given only by id, with each field null when its key is absent.
 */
package com.pelvanix.model.cloud;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudSubnetExtended {
    private String id;
    /**
     * Keeps the range as the text received; nothing here parses it or checks it as CIDR.
     */
    private String ipCidrRange;
    private String name;
    private String region;
    private String routeTableId;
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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRouteTableId() {
        return routeTableId;
    }

    public void setRouteTableId(String routeTableId) {
        this.routeTableId = routeTableId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
