package com.pelvanix.graph.traversal;

/**
 * A vertex of a graph.
 *
 * @param <T> the type of the object the vertex stands for
 */
public interface Vertex<T> extends Element<T> {

    /** @return the vertex's edges in the direction, only those with one of the labels when any are given */
    Iterable<Edge> getEdges(Direction direction, String... labels);

    /** @return the vertices at the other end of getEdges(direction, labels) */
    Iterable<Vertex> getVertices(Direction direction, String... labels);
}
