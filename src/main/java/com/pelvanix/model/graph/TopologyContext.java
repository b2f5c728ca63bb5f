package com.pelvanix.model.graph;

/**
 * What a topology shows besides its graph, e.g. an overview node of the computed path.
 */
public class TopologyContext {
    private Node node;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
