/*
 * Holds one transit gateway route table: the set of its route references, a reference to its
 * gateway, and description, region and state strings.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSTGWRouteTable extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTGWRouteTable.config";
    /**
     * An empty HashSet at start, so routes iterate in no fixed order, unlike the insertion-ordered
     * route set of AWSVPCRouteTable. getRoutes returns this set itself.
     */
    private Set<Reference> routes = new HashSet<>();
    private String description;
    private String region;
    private String state;
    private Reference tgw;

    public Set<Reference> getRoutes() {
        return routes;
    }

    public void setRoutes(Set<Reference> routes) {
        this.routes = routes;
    }

    public Reference getTgw() {
        return tgw;
    }

    public void setTgw(Reference tgw) {
        this.tgw = tgw;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
