package com.pelvanix.graph.traversal;

/**
 * A labelled edge between two vertices of a graph.
 */
public interface Edge extends Element {

    String getLabel();

    /** @return the vertex the edge leaves (OUT) or reaches (IN) */
    Vertex getVertex(Direction direction);
}
