/*
 * Runs a bulk operation over applications: the supplied AppBulkJob first filters the entities,
 * then one task per entity is submitted to a fixed-size executor. As each task finishes, its
 * TaskResponse is added to a shared set on a separate progress executor, and the set is flushed to
 * the progress helper at most every 4.5 seconds unless a full flush is forced. After all tasks
 * finish, cleanup refreshes the search index and forces a final flush. Any failure along this path
 * is caught in call() and recorded on the task as UNKNOWN_ERROR.
 */
package com.pelvanix.plan.job;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.AppBulkProgressHelper;
import com.pelvanix.plan.job.helpers.FilterResponse;
import com.pelvanix.plan.job.helpers.TaskResponse;
import com.pelvanix.storage.config.ESClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>BulkAppJobRunner</code> class used to run jobs that performs operation in bulk on submitted application,
 * it first filters list of app through the job. It then runs a task per remaining application in parallel
 * and tracks their progress.
 */

public class BulkAppJobRunner<U, T extends Callable> implements Callable {
    
    protected static final Logger logger = LoggerFactory.getLogger(BulkAppJobRunner.class);
    /**
     * Minimum gap between non-forced progress flushes; a response arriving 3000 ms after the last
     * flush is held, one arriving at 5000 ms triggers a flush of everything collected.
     */
    public static final int UPDATE_PROGRESS_IN_KEYVAL_INTERVAL_IN_MS = 4500;

    private final AppBulkProgressHelper<U> progressHelper;
    private final ESClient esClient;
    private final AppBulkJob<U, T> appBulkJob;
    private final AppBulkJobContext taskContext;
    /**
     * Read and written only while holding the progressPerApp lock in updateJobProgress.
     */
    private long lastUpdatedTime = System.currentTimeMillis();

    protected final ListeningExecutorService appBulkExecutor  = PelvanixExecutors.instance().getFixedSizeExecutor("app-bulk-task-exec");
    protected final ListeningExecutorService updateProgressExecutor  = PelvanixExecutors.instance().getFixedSizeExecutor("app-bulk-progress-exec");
    /**
     * Shared between progress callbacks and the flush code, so every access synchronizes on this
     * set.
     */
    protected final Set<TaskResponse> progressPerApp = new HashSet<>();
    
    public BulkAppJobRunner(AppBulkJobContext taskContext, ESClient esClient, AppBulkJob<U, T> appBulkJob) {
        this.taskContext = taskContext;
        this.esClient = esClient;
        this.appBulkJob = appBulkJob;
        this.progressHelper = new AppBulkProgressHelper<>(taskContext);
    }

    /**
     * Filters the apps, runs a worker task for each of them and tracks progress.
     * Always returns true; errors are recorded on the task.
     */
    @Override
    public Boolean call() throws Exception {
        taskContext.getTimeTracker().start("DiscoveredAppTaskRunner");
        try {
            // Progress is reported before and after filtering so the task record reflects the
            // filtered entity set before any worker starts.
            progressHelper.updatePreFilterProgress();
            FilterResponse<U> filterResponse = this.appBulkJob.filterApps(this.taskContext);
            progressHelper.updatePostFilterProgress(filterResponse);
            logger.info("filterApps done : {}", filterResponse.getEntities().size());

            // Worker tasks only run when NullOrEmpty.isFalse accepts the entity collection;
            // otherwise a forced flush is the only progress update.
            if (NullOrEmpty.isFalse(filterResponse.getEntities())) {
                taskContext.getTimeTracker().start("workerTask");
                List<ListenableFuture<Void>> taskUpdateFutures = performTask(new ArrayList<>(filterResponse.getEntities()));
                // Waits for every per-app progress callback; allAsList fails if any callback
                // failed, which lands in the catch below.
                Futures.allAsList(taskUpdateFutures).get();
                // Runs after all callbacks so the final forced flush sees every response; a flush
                // failure surfaces here as an ExecutionException.
                cleanup().get();
                taskContext.getTimeTracker().stop("workerTask");
            } else {
                updateJobProgress(true);
            }

        } catch (Exception e) {
            logger.error("Error in app bulk operation with taskID {}", taskContext.getTaskId(), e);
            progressHelper.updateTaskWithError(ErrorCodes.ArkinEntityErrorCode.UNKNOWN_ERROR.name());
        }

        taskContext.getTimeTracker().stop("DiscoveredAppTaskRunner");
        logger.info(" TimeTracker for taskId : {} is {}", taskContext.getTaskId(), taskContext.getTimeTracker().toString());

        // Returns true even when an error occurred; the outcome is recorded through progressHelper
        // instead.
        return true;
    }

    protected List<ListenableFuture<Void>> performTask(List<U> filteredApps) {
        List<ListenableFuture<Void>> taskUpdateFutures = new ArrayList<>();
        for (U entity : filteredApps) {
            T task = appBulkJob.getTask(entity, taskContext);
            // The task is a raw Callable, so its result is taken to be a TaskResponse by this
            // unchecked submit.
            ListenableFuture<TaskResponse> taskResponse = appBulkExecutor.submit(task);
            // The callback runs on updateProgressExecutor, keeping progress bookkeeping off the
            // worker threads, and maps each result to null so callers only wait for completion.
            taskUpdateFutures.add(Futures.transform(taskResponse, response -> {
                synchronized (progressPerApp) {
                    progressPerApp.add(response);
                }
                updateJobProgress(false);
                return null;
            }, updateProgressExecutor));
        }

        return taskUpdateFutures;
    }

    private ListenableFuture<Boolean> cleanup() {
        return updateProgressExecutor.submit(() -> {
            // Refresh index before updating progress
            logger.info("Cleaning up task {}", taskContext.getTaskId());
            taskContext.getTimeTracker().start("refreshIndex");
            // Refreshes the _denorm property index for the customer before the last progress
            // write.
            taskContext.getArkinGroupUtils().refreshIndexForProperty(taskContext.getCustomerId(), esClient,
                    BaseCoreEntity.PropertyName._denorm.getName());
            taskContext.getTimeTracker().stop("refreshIndex");
            updateJobProgress(true);
            return true;
        });
    }


    /**
     * Sync collected per group job update to keyvalue store
     */
    public void updateJobProgress(boolean updateAll) {
         Set<TaskResponse> responses = new HashSet<>();
         synchronized (progressPerApp) {
             // A forced flush always drains; otherwise draining happens only if more than 4500 ms
             // passed since the last drain, and the timestamp is reset only when a drain happens.
             if (updateAll || (System.currentTimeMillis() - lastUpdatedTime) > UPDATE_PROGRESS_IN_KEYVAL_INTERVAL_IN_MS) {
                 responses.addAll(progressPerApp);
                 progressPerApp.clear();
                 lastUpdatedTime = System.currentTimeMillis();
             }
         }

         logger.info("Progress to flush to keyvalstore : {}", responses.size());

         try {
             // Called even when nothing was drained, in which case the set passed is empty.
             progressHelper.updateWorkerProgress(responses);
         } catch (Exception e) {
             logger.error("Failed to update progress for taskId : {}", taskContext.getTaskId(), e);
             synchronized (progressPerApp) {
                 // Since update was not successful add it back to progressPerApp
                 progressPerApp.addAll(responses);
             }
             if (updateAll) {
                 // Only forced flushes propagate the failure, so the end-of-job flush cannot fail
                 // silently while periodic ones just retry later.
                 throw new IllegalStateException("Failed to flush progress for taskId : " + taskContext.getTaskId(), e);
             }
         }
    }
}
