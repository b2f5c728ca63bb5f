/*
 * Wraps a graph Node as one step of a Path and adds properties that belong to that step rather
 * than to the node.
 */
package com.pelvanix.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A graph node as a step of a {@link Path}, with properties of that step.
 */
public class PathNode implements PathComponent {
    private final Node node;
    private PropertyBag propertyBag;

    public PathNode(Node node) {
        this(node, null);
    }

    /**
     * Jackson builds instances through this constructor, mapping the node and propertyBag JSON
     * fields; a missing bag stays null until it is first read.
     */
    @JsonCreator
    public PathNode(@JsonProperty("node") Node node, @JsonProperty("propertyBag") PropertyBag propertyBag) {
        this.node = node;
        this.propertyBag = propertyBag;
    }

    public Node getNode() {
        return node;
    }

    public PropertyBag getPropertyBag() {
        if (propertyBag == null) {
            propertyBag = new PropertyBag();
        }
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    /**
     * Compares only the wrapped node, which Node compares by id, so two steps at the same node
     * with different bags are equal.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PathNode && Objects.equals(node, ((PathNode) o).node));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(node);
    }

    @Override
    public String toString() {
        return "PathNode{" + (node == null ? null : node.getId()) + "}";
    }
}
