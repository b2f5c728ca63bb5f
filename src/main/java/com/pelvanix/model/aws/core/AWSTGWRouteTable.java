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
    private Set<Reference> routes = new HashSet<>();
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
}
