package com.pelvanix.common;

/**
 * A task with no result that may throw, as submitted to a {@link BatchOperation}.
 */
@FunctionalInterface
public interface Callable {
    void call() throws Exception;
}
