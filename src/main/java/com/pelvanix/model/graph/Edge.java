/*
 * Holds one edge between two node ids: its ends, its relation (CONNECTIVITY or CONTAINMENT),
 * whether it runs one way or both, and a property bag. Jackson builds it through the annotated
 * constructor, and Graph reads its direction to give a both-way edge from either end.
 */
package com.pelvanix.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An edge of a {@link Graph} between two node ids, with what the relation is, whether it goes one
 * way (UNI) or both ways (BI), and its properties.
 */
public class Edge {

    public enum EdgeRelationship {
        CONNECTIVITY,
        CONTAINMENT
    }

    public enum EdgeDirection {
        UNI,
        BI
    }

    private final String fromNodeId;
    private final String toNodeId;
    private final EdgeRelationship edgeRelationship;
    private final EdgeDirection edgeDirection;
    private PropertyBag propertyBag;

    @JsonCreator
    public Edge(@JsonProperty("fromNodeId") String fromNodeId, @JsonProperty("toNodeId") String toNodeId,
                @JsonProperty("edgeRelationship") EdgeRelationship edgeRelationship,
                @JsonProperty("edgeDirection") EdgeDirection edgeDirection,
                @JsonProperty("propertyBag") PropertyBag propertyBag) {
        this.fromNodeId = fromNodeId;
        this.toNodeId = toNodeId;
        this.edgeRelationship = edgeRelationship;
        this.edgeDirection = edgeDirection;
        this.propertyBag = propertyBag;
    }

    public String getFromNodeId() {
        return fromNodeId;
    }

    public String getToNodeId() {
        return toNodeId;
    }

    public EdgeRelationship getEdgeRelationship() {
        return edgeRelationship;
    }

    public EdgeDirection getEdgeDirection() {
        return edgeDirection;
    }

    /**
     * Never returns null: a missing bag is created and kept on the first call, so even reading
     * properties leaves the edge with an empty bag.
     */
    public PropertyBag getPropertyBag() {
        if (propertyBag == null) {
            propertyBag = new PropertyBag();
        }
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    /** @return the same edge walked the other way (same relation, direction and properties) */
    public Edge reverse() {
        // The reversed edge holds the same property bag object, not a copy, so a change made
        // through it shows on this edge too. A null bag stays null in both, and each edge later
        // creates its own.
        return new Edge(toNodeId, fromNodeId, edgeRelationship, edgeDirection, propertyBag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Edge)) {
            return false;
        }
        Edge edge = (Edge) o;
        // The property bag takes no part in equality or the hash, so two edges with the same ends,
        // relation and direction are equal whatever their properties. a->b and b->a are not equal,
        // even when both are BI.
        return Objects.equals(fromNodeId, edge.fromNodeId) && Objects.equals(toNodeId, edge.toNodeId)
                && edgeRelationship == edge.edgeRelationship && edgeDirection == edge.edgeDirection;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromNodeId, toNodeId, edgeRelationship, edgeDirection);
    }

    @Override
    public String toString() {
        return fromNodeId + (edgeDirection == EdgeDirection.BI ? " <-> " : " -> ") + toNodeId
                + " (" + edgeRelationship + ")";
    }
}
