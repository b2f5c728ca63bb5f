package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSRoute extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSRoute.config";
    private String network;
    private String networkIp;
    private String nextHop;
    private IpAddress nextHopIp;
    private String nextHopType;
    private Reference routeTable;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetworkIp() {
        return networkIp;
    }

    public void setNetworkIp(String networkIp) {
        this.networkIp = networkIp;
    }

    public String getNextHop() {
        return nextHop;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }

    public IpAddress getNextHopIp() {
        return nextHopIp;
    }

    public void setNextHopIp(IpAddress nextHopIp) {
        this.nextHopIp = nextHopIp;
    }

    public String getNextHopType() {
        return nextHopType;
    }

    public void setNextHopType(String nextHopType) {
        this.nextHopType = nextHopType;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }
}
