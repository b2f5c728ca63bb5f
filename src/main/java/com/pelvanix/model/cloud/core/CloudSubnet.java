/*
 * Holds one subnet: its CIDR block, the network it belongs to, the route table it uses, and its
 * provisioned state and region.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudSubnet extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudSubnet.config";
    /**
     * A subnet has one IpAddress, whereas CloudNetwork keeps a list of address spaces; nothing
     * here checks that the block lies inside them.
     */
    private IpAddress cidr;
    private Reference cloudNetwork;
    private String provisionedState;
    private String region;
    /**
     * A subnet points to one route table, but CloudRouteTable keeps no list of its subnets.
     */
    private Reference routeTable;

    public IpAddress getCidr() {
        return cidr;
    }

    public void setCidr(IpAddress cidr) {
        this.cidr = cidr;
    }

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }
}
