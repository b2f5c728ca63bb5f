package com.pelvanix.graph.traversal.processors;

import java.util.Iterator;
import java.util.List;

/**
 * The results of a traversal, one at a time. Once hasNext() has found the next result,
 * getCurrentPath() is the path that reached it; after next() it stays that of the result returned.
 *
 * @param <I> the type of the elements the traversal starts from
 * @param <O> the type of its results
 */
public interface Processor<I, O> extends Iterator<O>, Iterable<O> {

    /** @return the vertices from the start to the current result, in order */
    List<Object> getCurrentPath();

    @Override
    default Iterator<O> iterator() {
        return this;
    }
}
