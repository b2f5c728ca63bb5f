/*
 * One outbound CMDB relation: its type, its sys id and a reference to the entity it points to. The
 * class declares no equals or hashCode, so the HashSet in CMDBBaseEntity compares relations by
 * identity and keeps two relations even when their fields are equal.
 */
package com.pelvanix.model.cmdb;

import com.pelvanix.model.core.Reference;

/**
 * A CMDB (ServiceNow) object as the collector sends it (read from JSON).
 */
public class CMDBRelation {
    private Reference destination;
    private String sysId;
    private String type;

    public Reference getDestination() {
        return destination;
    }

    public void setDestination(Reference destination) {
        this.destination = destination;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
