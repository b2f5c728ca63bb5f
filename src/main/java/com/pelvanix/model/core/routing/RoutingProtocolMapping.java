package com.pelvanix.model.core.routing;

/**
 * A routing protocol mapping, as part of the model.
 */
public class RoutingProtocolMapping {
    private int ospfAreaId;

    public int getOspfAreaId() {
        return ospfAreaId;
    }

    public void setOspfAreaId(int ospfAreaId) {
        this.ospfAreaId = ospfAreaId;
    }
}
