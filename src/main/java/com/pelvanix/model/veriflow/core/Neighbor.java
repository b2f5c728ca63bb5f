package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class Neighbor extends BaseDataEntity {
    private String neighborHostName;
    private String neighborIfName;

    public String getNeighborHostName() {
        return neighborHostName;
    }

    public void setNeighborHostName(String neighborHostName) {
        this.neighborHostName = neighborHostName;
    }

    public String getNeighborIfName() {
        return neighborIfName;
    }

    public void setNeighborIfName(String neighborIfName) {
        this.neighborIfName = neighborIfName;
    }
}
