package com.pelvanix.graph.traversal;

/**
 * A labelled edge between two vertices of a graph, as seen from the vertex whose edges were asked
 * for: getVertex(OUT) is the vertex the edge goes out to, getVertex(IN) the one it comes in from.
 */
public interface Edge<T> extends Element<T> {

    String getLabel();

    /** @return the vertex the edge goes out to (OUT) or comes in from (IN) */
    Vertex getVertex(Direction direction);
}
