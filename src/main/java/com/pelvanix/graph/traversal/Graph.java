package com.pelvanix.graph.traversal;

/**
 * A graph whose vertices are found by id.
 */
public interface Graph {

    /** @return the vertex of the id, or null when the graph has none */
    Vertex getVertex(String id);
}
