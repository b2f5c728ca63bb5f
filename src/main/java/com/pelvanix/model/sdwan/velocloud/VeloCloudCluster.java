package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.velocloud.core.Edges;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudCluster {
    private Edges[] edges;

    public Edges[] getEdges() {
        return edges;
    }

    public void setEdges(Edges[] edges) {
        this.edges = edges;
    }
}
