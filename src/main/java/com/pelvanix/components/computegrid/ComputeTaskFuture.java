package com.pelvanix.components.computegrid;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The result of a job on a compute grid, to come, and its progress meanwhile.
 *
 * @param <R> the job's result
 * @param <P> the form the job's progress is told in
 */
public interface ComputeTaskFuture<R, P> extends ListenableFuture<R> {

    /** @return the job's progress at the time of the call */
    ListenableFuture<P> getTaskProgress();
}
