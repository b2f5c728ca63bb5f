/*
 * Carries one switch port as read from JSON: its id, name, owning interconnect id, link state and
 * the neighbor device seen on it.
 */
package com.pelvanix.model.hp.oneview;

/**
 * A HP (c7000, Virtual Connect, OneView) object as the collector sends it (read from JSON).
 */
public class HPOVSwitchPort {
    private String interconnectId;
    /**
     * This is a primitive, so a port with no link data reads false.
     */
    private boolean linked;
    private String name;
    /**
     * This is null when no neighbor is recorded, so check it before reading the neighbor's ids.
     */
    private HPOVDeviceNeighbor neighbor;
    private String portId;

    public String getInterconnectId() {
        return interconnectId;
    }

    public void setInterconnectId(String interconnectId) {
        this.interconnectId = interconnectId;
    }

    public boolean getLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HPOVDeviceNeighbor getNeighbor() {
        return neighbor;
    }

    public void setNeighbor(HPOVDeviceNeighbor neighbor) {
        this.neighbor = neighbor;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }
}
