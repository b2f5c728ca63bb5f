package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class CloudRoute extends BaseDataEntity {
    private String nextHop;
    private Reference routeTable;

    public String getNextHop() {
        return nextHop;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }
}
