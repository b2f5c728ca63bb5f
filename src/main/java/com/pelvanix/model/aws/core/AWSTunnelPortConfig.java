/*
 * Ties a set of IpAddress subnets to one VPN connection reference.
 */
package com.pelvanix.model.aws.core;

import java.util.LinkedHashSet;
import java.util.Set;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSTunnelPortConfig extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTunnelPortConfig.config";
    private Reference awsVPNConnection;
    /**
     * A LinkedHashSet, so subnets come back in insertion order with duplicates dropped. getSubnets
     * returns the live set, and the setter swaps in the caller's set as is.
     */
    private Set<IpAddress> subnets = new LinkedHashSet<>();

    public Reference getAwsVPNConnection() {
        return awsVPNConnection;
    }

    public void setAwsVPNConnection(Reference awsVPNConnection) {
        this.awsVPNConnection = awsVPNConnection;
    }

    public Set<IpAddress> getSubnets() {
        return subnets;
    }

    public void setSubnets(Set<IpAddress> subnets) {
        this.subnets = subnets;
    }
}
