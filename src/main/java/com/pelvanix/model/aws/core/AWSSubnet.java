/*
 * Holds one AWS subnet as a config-store entity: its id, availability zone and state as strings,
 * its CIDR as an IpAddress, and references to its route table and VPC. The getters and setters
 * store values without checks.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSSubnet extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSSubnet.config";
    private String availabilityZone;
    /**
     * Starts at 0 and stays there until setAvailableIpCount is called, so a 0 cannot tell a full
     * subnet from one never filled in.
     */
    private int availableIpCount;
    /**
     * Kept as an IpAddress rather than text, so the address and its prefix length travel as one
     * value.
     */
    private IpAddress cidr;
    private Reference routeTable;
    /**
     * Free text, so any string, or null, is stored as given.
     */
    private String state;
    private String subnetId;
    private Reference vpc;

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public int getAvailableIpCount() {
        return availableIpCount;
    }

    public void setAvailableIpCount(int availableIpCount) {
        this.availableIpCount = availableIpCount;
    }

    public IpAddress getCidr() {
        return cidr;
    }

    public void setCidr(IpAddress cidr) {
        this.cidr = cidr;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}
