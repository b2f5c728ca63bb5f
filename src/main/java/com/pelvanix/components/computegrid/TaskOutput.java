package com.pelvanix.components.computegrid;

import com.pelvanix.common.TimeTracker;

/**
 * What one run of a compute task's process step gives: its output, the times it tracked and the
 * job it ran for.
 *
 * @param <O> the type of the output
 */
public class TaskOutput<O> {

    private final O output;
    private final TimeTracker tracker;
    private final String jobId;

    public TaskOutput(O output, TimeTracker tracker, String jobId) {
        this.output = output;
        this.tracker = tracker;
        this.jobId = jobId;
    }

    public O getOutput() {
        return output;
    }

    public TimeTracker getTracker() {
        return tracker;
    }

    public String getJobId() {
        return jobId;
    }
}
