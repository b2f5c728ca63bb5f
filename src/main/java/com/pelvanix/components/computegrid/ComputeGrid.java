package com.pelvanix.components.computegrid;

/** Runs compute tasks over the nodes of a cluster. */
public interface ComputeGrid {

    <I, O, R, P> ComputeTaskFuture<R, P> execute(ComputeTask<I, O, R, P> task, I input);
}
