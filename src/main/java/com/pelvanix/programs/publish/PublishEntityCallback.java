/*
 * Logs the outcome of a publish task and removes its entry from the TaskTracker once the future
 * finishes, whether it succeeded or failed, so the tracker keeps only tasks still in flight.
 */
package com.pelvanix.programs.publish;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback receiving a {@link PublishStatus} when a task is done.
 */
public class PublishEntityCallback implements FutureCallback<PublishStatus> {
    private static final Logger logger = LoggerFactory.getLogger(PublishEntityCallback.class);
    private final TaskTracker tracker;
    private final long taskId;

    public PublishEntityCallback(TaskTracker tracker, long taskId) {
        Preconditions.checkNotNull(tracker, "tracker");

        this.tracker = tracker;
        this.taskId = taskId;
    }

    @Override public void onSuccess(@Nullable PublishStatus result) {
        logger.info("Published {}", result);
        // An ERROR status also arrives here because PublishEntityTask catches its own exceptions,
        // so the ID comes from the returned status.
        tracker.untrack(result.taskId);
    }

    @Override public void onFailure(Throwable t) {
        logger.error("Publish task {} failed", taskId, t);
        // Without a status, the ID given at construction is the only way to find the entry to
        // remove.
        tracker.untrack(taskId);
    }
}
