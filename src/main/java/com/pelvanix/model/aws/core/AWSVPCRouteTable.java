/*
 * Holds one VPC route table: its region, a reference to its VPC, and sets of route and subnet
 * references.
 */
package com.pelvanix.model.aws.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVPCRouteTable extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSVPCRouteTable.config";
    private String region;
    /**
     * A LinkedHashSet keeps routes in the order added, while subnets below use a HashSet with no
     * fixed order. Both getters return the live set.
     */
    private Set<Reference> routes = new LinkedHashSet<>();
    private Set<Reference> subnets = new HashSet<>();
    private Reference vpc;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<Reference> getRoutes() {
        return routes;
    }

    public void setRoutes(Set<Reference> routes) {
        this.routes = routes;
    }

    public Set<Reference> getSubnets() {
        return subnets;
    }

    public void setSubnets(Set<Reference> subnets) {
        this.subnets = subnets;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}
