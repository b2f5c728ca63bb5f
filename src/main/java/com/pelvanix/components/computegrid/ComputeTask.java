package com.pelvanix.components.computegrid;

import com.pelvanix.common.ByteArraySerDe;
import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;

import java.util.List;

/**
 * A job a compute grid splits over its nodes: each node processes the input for its shards, and
 * the outputs are combined into the job's result.
 *
 * @param <I> the job's input
 * @param <O> the output of one node's process step
 * @param <R> the job's result
 * @param <P> the form the job's progress is told in
 */
public interface ComputeTask<I, O, R, P> {

    TaskOutput<O> process(I input, JobContext jobContext);

    R combine(I input, List<O> outputs, ComputeTaskSession<P> session);

    /** @return how the progress reports of the nodes make the job's */
    DistributedTaskProgressManager<P> getProgressManager();

    /** @return the progress of the job as this task sees it */
    P getJobProgress();

    ByteArraySerDe<I> getInputSerDe();

    ByteArraySerDe<O> getOutputSerDe();
}
