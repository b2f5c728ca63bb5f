package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSTGWRoute extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTGWRoute.config";
    private Reference routeTable;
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
}
