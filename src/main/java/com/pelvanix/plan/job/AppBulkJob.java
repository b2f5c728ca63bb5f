package com.pelvanix.plan.job;

import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.FilterResponse;

import java.util.concurrent.Callable;

/**
 * <code>AppBulkJob</code> Interface: filters the apps to work on and creates a task per app.
 */

public interface AppBulkJob<U, T extends Callable> {

    /**
     * Returns the entities to process, and getTask is then called once for each of them.
     */
    FilterResponse<U> filterApps(final AppBulkJobContext taskContext) throws Exception;
    T getTask(final U entity, final AppBulkJobContext taskContext);
}
