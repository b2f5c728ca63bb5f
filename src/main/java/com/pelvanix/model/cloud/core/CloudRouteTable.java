/*
 * Holds one route table: the network it belongs to, its provisioned state and region, and
 * references to its routes.
 */
package com.pelvanix.model.cloud.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudRouteTable extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudRouteTable.config";
    private Reference cloudNetwork;
    private String provisionedState;
    private String region;
    /**
     * A LinkedHashSet, so routes iterate in the order they were added and a repeated reference is
     * stored once; this is insertion order, not route priority or prefix length.
     */
    private Set<Reference> routes = new LinkedHashSet<>();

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

    public Set<Reference> getRoutes() {
        return routes;
    }

    /**
     * Replaces the set; the routeTable back reference on each CloudRoute is not touched.
     */
    public void setRoutes(Set<Reference> routes) {
        this.routes = routes;
    }
}
