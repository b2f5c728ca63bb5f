package com.pelvanix.model.veriflow.core;

/**
 * The device and interface at the far end of a link, by name (as a discovery protocol or the
 * inventory reports them).
 */
public class Neighbor {
    private String neighborHostName;
    private String neighborIfName;

    public Neighbor() {
    }

    public Neighbor(String neighborHostName, String neighborIfName) {
        this.neighborHostName = neighborHostName;
        this.neighborIfName = neighborIfName;
    }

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
