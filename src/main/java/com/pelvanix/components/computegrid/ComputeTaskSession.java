package com.pelvanix.components.computegrid;

/**
 * The running job a combine step belongs to, with the job's progress so far.
 *
 * @param <P> the form the job's progress is told in
 */
public interface ComputeTaskSession<P> {

    String getJobId();

    P getProgress();
}
