/*
 * Holds the runtime of a layer-2 network: a reference to that network paired with its computed
 * topology, both null until set.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.graph.Topology;

/**
 * Entity: layer2 network runtime.
 */
public class Layer2NetworkRuntime extends BaseDataEntity {
    /**
     * Type key of this entity: the class's full name with a ".config" suffix, the same pattern the
     * other entity classes shown use.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Layer2NetworkRuntime.config";

    private Reference layer2Network;
    private Topology topology;

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Topology getTopology() {
        return topology;
    }

    public void setTopology(Topology topology) {
        this.topology = topology;
    }
}
