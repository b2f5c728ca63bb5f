package com.pelvanix.graph.traversal;

/**
 * A vertex or edge of a graph: an id and the object it stands for.
 */
public interface Element {

    String getId();

    /** @return the object the element stands for (for a model vertex, its entity) */
    Object getRawElement();
}
