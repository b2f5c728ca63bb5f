/*
 * Holds one transit gateway route: its network, next hop and next hop type as strings, references
 * to its route table and target, and a duplicated flag, all stored without checks.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSTGWRoute extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTGWRoute.config";
    private Reference routeTable;
    /**
     * Stays false unless setDuplicated(true) is called.
     */
    private boolean duplicated;
    /**
     * Stored as a plain string, not an IpAddress, so nothing here parses or checks it.
     */
    private String network;
    private String nextHop;
    private String nextHopType;
    /**
     * Held as a reference beside the string nextHop. The two are set separately and nothing here
     * ties them together.
     */
    private Reference target;

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }

    public Reference getTarget() {
        return target;
    }

    public void setTarget(Reference target) {
        this.target = target;
    }

    public boolean isDuplicated() {
        return duplicated;
    }

    public void setDuplicated(boolean duplicated) {
        this.duplicated = duplicated;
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

    public String getNextHopType() {
        return nextHopType;
    }

    public void setNextHopType(String nextHopType) {
        this.nextHopType = nextHopType;
    }
}
