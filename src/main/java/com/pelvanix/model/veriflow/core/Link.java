/*
 * Holds one link from a local interface to the device and interface at its far end. The far end is
 * identified both by ids and by a Neighbor that names it. A weight and a LinkType go with it. The
 * values are set either all at once by the full constructor, or by the no-argument constructor
 * followed by the setters.
 */
package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.veriflow.core.enums.LinkType;

import java.util.ArrayList;
import java.util.List;

/**
 * A link of an interface to the device and interface at its far end. A link of a LAG names the
 * local member interfaces it is made of.
 */
public class Link {
    private int id;
    private int weight;
    private String nextHopDeviceId;
    private String nextHopInterfaceId;
    private Neighbor neighbor;
    private LinkType type;
    private List<String> localInterfaceNames = new ArrayList<>();

    /**
     * Leaves the name list empty and the other fields at their defaults (0 or null) until setters
     * fill them.
     */
    public Link() {
    }

    public Link(int id, int weight, String nextHopDeviceId, String nextHopInterfaceId, Neighbor neighbor,
                LinkType type, List<String> localInterfaceNames) {
        this.id = id;
        this.weight = weight;
        this.nextHopDeviceId = nextHopDeviceId;
        this.nextHopInterfaceId = nextHopInterfaceId;
        this.neighbor = neighbor;
        this.type = type;
        // Copies the names into the link's own list, so later changes to the caller's list do not
        // reach the link; null leaves the list empty.
        if (localInterfaceNames != null) {
            this.localInterfaceNames.addAll(localInterfaceNames);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Weight and type have no setters; the full constructor is the way to give them values.
     */
    public int getWeight() {
        return weight;
    }

    public String getNextHopDeviceId() {
        return nextHopDeviceId;
    }

    public void setNextHopDeviceId(String nextHopDeviceId) {
        this.nextHopDeviceId = nextHopDeviceId;
    }

    public String getNextHopInterfaceId() {
        return nextHopInterfaceId;
    }

    public void setNextHopInterfaceId(String nextHopInterfaceId) {
        this.nextHopInterfaceId = nextHopInterfaceId;
    }

    public Neighbor getNeighbor() {
        return neighbor;
    }

    public void setNeighbor(Neighbor neighbor) {
        this.neighbor = neighbor;
    }

    public LinkType getType() {
        return type;
    }

    /**
     * Returns the link's own list, not a copy, so adding names here changes the link.
     */
    public List<String> getLocalInterfaceNames() {
        return localInterfaceNames;
    }
}
