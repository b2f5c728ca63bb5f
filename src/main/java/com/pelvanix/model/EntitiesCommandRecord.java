package com.pelvanix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The command records a collector sends for the entities of one manager (e.g. the hosts of a
 * vCenter), as JSON in an SDM payload.
 */
public class EntitiesCommandRecord {

    private String managerId;
    private List<EntityCommandRecord> entitiesCommandRecords = new ArrayList<>();

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public List<EntityCommandRecord> getEntitiesCommandRecords() {
        return entitiesCommandRecords;
    }

    public void setEntitiesCommandRecords(List<EntityCommandRecord> entitiesCommandRecords) {
        this.entitiesCommandRecords = entitiesCommandRecords;
    }
}
