/*
 * Holds one route of a route table: its destination network, its next hop and next-hop type as
 * text, its provisioned state, and a reference to the table that owns it.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudRoute extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudRoute.config";
    /**
     * The destination and next hop are kept as raw strings; nothing here parses or checks them as
     * addresses or prefixes.
     */
    private String network;
    private String nextHop;
    /**
     * Free text; this class does not limit the values, so the vocabulary comes from a subclass or
     * from the code that fills it.
     */
    private String nextHopType;
    private String provisionedState;
    /**
     * Points back to the owning CloudRouteTable, whose routes set points the other way; setting
     * one side does not update the other.
     */
    private Reference routeTable;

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

    public String getNextHopType() {
        return nextHopType;
    }

    public void setNextHopType(String nextHopType) {
        this.nextHopType = nextHopType;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }
}
