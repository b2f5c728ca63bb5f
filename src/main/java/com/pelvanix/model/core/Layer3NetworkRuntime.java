package com.pelvanix.model.core;

import com.pelvanix.model.graph.Graph;

/**
 * Entity: layer3 network runtime, the layer-3 graph computed for a customer.
 */
public class Layer3NetworkRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Layer3NetworkRuntime.config";

    private Graph graph;

    public Graph getGraph() {
        return graph;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
    }
}
