package com.pelvanix.graph.traversal;

/**
 * A vertex or edge of a graph: an id and the object it stands for.
 *
 * @param <T> the type of the object the element stands for
 */
public interface Element<T> {

    String getId();

    /** @return the object the element stands for (for a model vertex, its entity) */
    T getRawElement();
}
