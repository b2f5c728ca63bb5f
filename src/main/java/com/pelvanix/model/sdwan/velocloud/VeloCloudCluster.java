package com.pelvanix.model.sdwan.velocloud;

public class VeloCloudCluster {
    private String edges;

    public String getEdges() {
        return edges;
    }

    public void setEdges(String edges) {
        this.edges = edges;
    }
}
