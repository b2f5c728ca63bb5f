/*
 * Deletes one saved application per call under a distributed lock on its model key and reports the
 * outcome as a TaskResponse. Under the lock, the group is loaded, async deletes are queued for its
 * sub groups, itself and any curation info, and once all complete the deleted keys are removed
 * from the _denorm index. The member-exceeded event is then closed and any analytics setting
 * removed. Failures become error codes in the response instead of exceptions.
 */
package com.pelvanix.plan.job.delete;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.DistributedSemaphore;
import com.pelvanix.common.utils.DistributedSemaphoreContext;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.AppBulkJobHelper;
import com.pelvanix.plan.job.helpers.TaskResponse;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedAppDeleteTask implements Callable<TaskResponse> {
    protected static final Logger logger = LoggerFactory.getLogger(SavedAppDeleteTask.class);

    private final ESClient esClient;
    private final EventManager eventManager;
    private final Reference appRef;
    /**
     * Package-private and shared by all tasks of one job; it carries the task id, customer, time,
     * user and utility objects.
     */
    final AppBulkJobContext taskContext;

    public SavedAppDeleteTask(AppBulkJobContext taskContext, ESClient esClient, EventManager eventManager, Reference appRef) {
        this.taskContext = taskContext;
        this.esClient = esClient;
        this.eventManager = eventManager;
        this.appRef = appRef;
    }

    @Override
    public TaskResponse call() throws Exception {
        TaskResponse taskResponse;
        try {
            // Any exception from this check skips the delete and is turned into an error response
            // by the catch blocks.
            AppBulkJobHelper.throwExceptionIfUnhealthyTask(taskContext.getTaskId(), taskContext.getProgressStatus(), appRef.getModelKey().getKey(), appRef.getName());

            // Wraps deleteGroup so it runs only while holding an APPLICATION/DELETE/REST
            // semaphore, serializing deletes of the same app.
            DistributedSemaphore.DistributedSemaphoreTask<Reference> distributedSemaphoreTask
                    = new DistributedSemaphore.DistributedSemaphoreTask<>(
                            () -> deleteGroup(appRef),
                            new DistributedSemaphoreContext(
                                    DistributedSemaphoreContext.Name.APPLICATION,
                                    DistributedSemaphoreContext.Operation.DELETE,
                                    DistributedSemaphoreContext.Service.REST
                            )
            );

            Reference reference = taskContext.getArkinGroupUtils().lockAndExecuteAppTask(appRef.getModelKey(), distributedSemaphoreTask);
            // A null error code marks success; the returned reference comes from the stored group,
            // not from the request.
            taskResponse = new TaskResponse(reference.getModelKey().getKey(), reference.getName(), null);
        } catch (ArkinEntityException e) {
            logger.error("Failed to delete application {}", appRef, e);
            // Entity errors keep their own error code; all other exceptions map to UNKNOWN_ERROR
            // below.
            taskResponse = new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(), e.getErrorCode());
        } catch (Exception e) {
            logger.error("Failed to delete application {}", appRef, e);
            taskResponse = new TaskResponse(appRef.getModelKey().getKey(), appRef.getName(), ErrorCodes.ArkinEntityErrorCode.UNKNOWN_ERROR);
        }

        return taskResponse;
    }

    /**
     * Delete app, should only be called inside a distributed semaphore to prevent same app deletion at same time
     */
    private Reference deleteGroup(Reference appRef) throws Exception {
        // Loads the group as of the context's time; checkNotNull then guards a missing group
        // before any delete is queued.
        ArkinGroup arkinGroup = taskContext.getArkinGroupUtils().getArkinGroup(appRef.getModelKey(), taskContext.getTime());
        AppBulkJobHelper.checkNotNull(arkinGroup, appRef.getModelKey().getKey(), taskContext.getTaskId());

        List<ListenableFuture<ModelKey>> deleteTasks = deleteGroup(arkinGroup);
        // Blocks until every queued delete finishes; one failure fails the whole list and skips
        // the index cleanup below.
        List<ModelKey> deletedMks = Futures.allAsList(deleteTasks).get();
        taskContext.getTimeTracker().start("indexObject");
        // Deleted keys include sub groups, the group and any curation info, e.g. four keys for a
        // group with two sub groups plus curation info.
        taskContext.getArkinGroupUtils().deleteObjects(deletedMks, BaseCoreEntity.PropertyName._denorm, 0L, 1L);
        taskContext.getTimeTracker().stop("indexObject");
        // close the member-exceeded event of this application.
        taskContext.getArkinGroupUtils().closeAppMemberExceededEvent(eventManager, appRef.getModelKey().getKey(), taskContext.getCustomerId());
        // Runs last and never throws, so a failed analytics cleanup still leaves the app counted
        // as deleted.
        deleteAnalyticsSetting(arkinGroup);
        return new Reference(arkinGroup.getModelKey(), arkinGroup.getName());
    }

    private void deleteAnalyticsSetting(ArkinGroup arkinGroup) {
        if (!arkinGroup.hasAnalyticsSetting()) {
            return;
        }

        try {
            taskContext.getArkinGroupUtils().deleteAnalyticsGroupSetting(esClient, new ModelKey(arkinGroup.getAnalyticsSetting().getModelKey()),
                    taskContext.getUser(), false);
        } catch (Exception e) {
            // Only logged; the exception is not rethrown.
            String err =
                    String.format("Delete OutlierConfigUI request [%s] threw exception [%s]", appRef, e.getMessage());
            logger.error(err, e);
        }
    }

    /**
     * Builds one future per delete, in order: each sub group, then the group, then curation info
     * if present; each future resolves to the key that was deleted.
     */
    private List<ListenableFuture<ModelKey>> deleteGroup(ArkinGroup arkinGroup) {
        List<ListenableFuture<ModelKey>> deleteTasks = new ArrayList<>();
        for (ModelKey subGroup : Reference.toModelKeys(arkinGroup.getGroupDef().getSubGroupList())) {
            logger.info("Deleting sub group {}", subGroup);
            ListenableFuture<Void> delFuture =
                    ConfigStoreUtils.deleteAsync(taskContext.getCustomerId(), taskContext.getArkinGroupUtils().getConfigStore(),
                        subGroup, BaseCoreEntity.PropertyName._denorm.name(), 1L, true);

            // directExecutor is enough because the transform only returns an already known key.
            deleteTasks.add(Futures.transform(delFuture, delResponse -> subGroup, MoreExecutors.directExecutor()));
        }

        logger.info("Deleting group {}", appRef);
        // Sub groups are queued first, then the group itself and its curation info.
        ListenableFuture<Void> delFuture = ConfigStoreUtils.deleteAsync(taskContext.getCustomerId(),
                taskContext.getArkinGroupUtils().getConfigStore(),
                appRef.getModelKey(), BaseCoreEntity.PropertyName._denorm.name(), 1L, true);
        // The delete targets the request's model key, while the future reports the loaded group's
        // own model key.
        deleteTasks.add(Futures.transform(delFuture, delResponse -> ModelKey.create(arkinGroup.getModelKey()), MoreExecutors.directExecutor()));
        if (arkinGroup.hasCurationInfo()) {
            ModelKey curationInfoMk = new ModelKey(arkinGroup.getCurationInfo().getModelKey());
            logger.info("Deleting curation info {}", curationInfoMk.getKey());
            ListenableFuture<Void> curationInfoDelFuture = taskContext.getCurationInfoUtils().deleteCurationInfoAsync(curationInfoMk);
            deleteTasks.add(Futures.transform(curationInfoDelFuture, delResponse -> curationInfoMk, MoreExecutors.directExecutor()));
        }

        return deleteTasks;
    }

}
