package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.velocloud.core.Edges;

public class VeloCloudCluster {
    private Edges[] edges;

    public Edges[] getEdges() {
        return edges;
    }

    public void setEdges(Edges[] edges) {
        this.edges = edges;
    }
}
