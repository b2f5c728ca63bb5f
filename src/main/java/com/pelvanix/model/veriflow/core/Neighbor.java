package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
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
