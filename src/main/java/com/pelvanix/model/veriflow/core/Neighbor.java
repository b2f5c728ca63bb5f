package com.pelvanix.model.veriflow.core;

public class Neighbor {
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
