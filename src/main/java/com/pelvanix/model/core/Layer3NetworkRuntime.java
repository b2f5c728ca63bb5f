package com.pelvanix.model.core;

/**
 * Entity: layer3 network runtime.
 */
public class Layer3NetworkRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Layer3NetworkRuntime.config";

    private String graph;

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }
}
