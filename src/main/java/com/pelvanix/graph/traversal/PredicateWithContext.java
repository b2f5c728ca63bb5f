package com.pelvanix.graph.traversal;

/**
 * A test of a vertex (or other element) during a traversal, which may read and record traversal
 * state in the context.
 */
public interface PredicateWithContext<T> {

    <K extends TraversalContext> boolean apply(T input, K context);
}
