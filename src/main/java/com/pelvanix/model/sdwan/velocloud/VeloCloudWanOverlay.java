package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudWanOverlay {
    private Reference edge;
    private Reference edgeInterface;
    private Reference manager;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Reference getEdgeInterface() {
        return edgeInterface;
    }

    public void setEdgeInterface(Reference edgeInterface) {
        this.edgeInterface = edgeInterface;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }
}
