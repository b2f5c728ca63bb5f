package com.pelvanix.model.core;

/**
 * A layer2 network runtime, as part of the model.
 */
public class Layer2NetworkRuntime {
    private String topology;

    public String getTopology() {
        return topology;
    }

    public void setTopology(String topology) {
        this.topology = topology;
    }
}
