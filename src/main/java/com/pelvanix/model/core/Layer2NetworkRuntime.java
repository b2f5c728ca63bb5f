package com.pelvanix.model.core;

/**
 * Entity: layer2 network runtime.
 */
public class Layer2NetworkRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Layer2NetworkRuntime.config";

    private Reference layer2Network;
    private String topology;

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public String getTopology() {
        return topology;
    }

    public void setTopology(String topology) {
        this.topology = topology;
    }
}
