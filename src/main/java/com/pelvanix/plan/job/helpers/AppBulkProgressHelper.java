/*
 * Writes the progress of an application bulk job into the task's TaskProgressResponseV2 record
 * through the key-value progress manager. Each public update hands updateTaskProgress a function
 * from the stored record to the new record. The pre-filter update marks the job and its
 * FILTER_APPS subtask as in progress. The post-filter update then records filter errors as per-app
 * properties, counts them on FILTER_APPS and sets totals on the save, delete and update subtasks.
 * Worker updates add each batch's successes and failures against those stored totals. Counts are
 * added to the values already stored, and a cancelled or timed-out status is never overwritten.
 */
package com.pelvanix.plan.job.helpers;

import com.google.gson.Gson;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.KeyValueSetDO;
import com.pelvanix.common.taskprogress.TaskProgressErrorCode;
import com.pelvanix.common.taskprogress.TaskProgressException;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.KeyValTaskProgressManagerConstants;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.utils.KeyValTaskProgressManagerUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskError;
import com.pelvanix.progress.TaskProgressResponseV2;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to update the progress of the passed tasks.
 *
 */
@SuppressWarnings({"Duplicates"})
public class AppBulkProgressHelper<U> {
    /**
     * Logger reference.
     */
    protected static final Logger logger = LoggerFactory.getLogger(AppBulkProgressHelper.class);

    // Property keys used in each app's key-value set; STATUS_KEY holds the error code name, or the
    // empty string when the response had none.
    public static final String APP_NAME_KEY = "app_name";

    public static final String STATUS_KEY = "status";

    public static final String UPDATE_DETAILS = "update_details";

    // Subtask names whose counts track the real per-app work; FILTER_APPS is handled separately.
    public static final Set<String> validTasks =
        new HashSet<>(Arrays.asList(KeyValTaskProgressManagerConstants.Tasks.APP_BULK_SAVE.name(),
            KeyValTaskProgressManagerConstants.Tasks.APP_BULK_DELETE.name(),
            KeyValTaskProgressManagerConstants.Tasks.APP_BULK_UPDATE.name()));

    final AppBulkJobContext taskContext;

    final ConfigStore configStore;

    // taskContext must be non-null and carry an ArkinGroupUtils, since the config store is taken
    // from it at once.
    public AppBulkProgressHelper(AppBulkJobContext taskContext) {
        this.taskContext = taskContext;
        this.configStore = taskContext.getArkinGroupUtils().getConfigStore();
    }

    public void updatePreFilterProgress() {
        taskContext.getTimeTracker().start("updatePreFilterProgress");
        taskContext.getKeyValTaskProgressManager().updateTaskProgress(taskContext.getCustomerId(),
            taskContext.getTaskId(), this::getPreFilterProgress);
        taskContext.getTimeTracker().stop("updatePreFilterProgress");
    }

    // Error responses from filtering count as finished work here, while the entities that passed
    // are only set as totals for the worker phase.
    public void updatePostFilterProgress(final FilterResponse<U> filterResponse) {
        taskContext.getTimeTracker().start("updatePostFilterProgress");
        taskContext.getKeyValTaskProgressManager().updateTaskProgress(taskContext.getCustomerId(),
            taskContext.getTaskId(), currProgress -> getPostFilterProgress(
                currProgress, filterResponse.getEntities(), filterResponse.getErrorResponses()
            ));
        taskContext.getTimeTracker().stop("updatePostFilterProgress");
    }

    public void updateWorkerProgress(final Set<TaskResponse> responses) {
        taskContext.getTimeTracker().start("updateWorkerProgress");
        taskContext.getKeyValTaskProgressManager().updateTaskProgress(taskContext.getCustomerId(),
            taskContext.getTaskId(), currProgress -> getWorkerTaskProgress(currProgress, responses));
        taskContext.getTimeTracker().stop("updateWorkerProgress");
    }

    // Marks the whole task ERROR and moves only IN_PROGRESS subtasks to ERROR; the same error
    // string is stored as both message and error code.
    public void updateTaskWithError(final String error) {
        taskContext.getKeyValTaskProgressManager().updateTaskProgress(taskContext.getCustomerId(),
            taskContext.getTaskId(), currProgress -> {
                if (shouldUpdateProgress(currProgress.getStatus()) == false) {
                    return currProgress;
                }
                final TaskProgressResponseV2.Builder builder = currProgress.toBuilder();
                builder.setStatus(ProgressStatus.ERROR);
                builder.setTaskError(TaskError.newBuilder().setMessage(error).setErrorCode(error)
                        .build());

                // Builders from getSubTasksBuilderList are linked to the parent builder, so
                // editing them in place is enough and no rebuild of the list is needed here.
                for (final TaskProgressResponseV2.Builder subTaskBuilder : builder.getSubTasksBuilderList()) {
                    if (subTaskBuilder.getStatus() == ProgressStatus.IN_PROGRESS) {
                        subTaskBuilder.setStatus(ProgressStatus.ERROR);
                    }
                }

                logger.info("updated updateTaskWithError to : {} : {}",
                        builder.getMetadata().getTaskId(), builder.getStatus());
                return builder.build();

            });
    }

    private TaskProgressResponseV2 getPreFilterProgress(final TaskProgressResponseV2 currProgress) {
        // A null record means no progress was registered for this task id, so the update is
        // aborted with an exception.
        if (currProgress == null) {
            throw new TaskProgressException(TaskProgressErrorCode.NO_TASK_PROGESS_FOUND);
        }
        if (shouldUpdateProgress(currProgress.getStatus()) == false) {
            return currProgress;
        }
        final TaskProgressResponseV2.Builder builder = currProgress.toBuilder();
        builder.setStatus(ProgressStatus.IN_PROGRESS);
        final List<TaskProgressResponseV2> subTasks = new ArrayList<>();
        // Each subtask is rebuilt into a new list that replaces the old one; only FILTER_APPS is
        // reset to 0 and IN_PROGRESS, and the others are copied unchanged.
        for (final TaskProgressResponseV2.Builder subTsk : builder.getSubTasksBuilderList()) {
            if (subTsk.getMetadata().getTaskName()
                    .equals(KeyValTaskProgressManagerConstants.Tasks.FILTER_APPS.name())) {
                subTsk.setProgress(0.0);
                subTsk.setStatus(ProgressStatus.IN_PROGRESS);
                subTsk.setLastUpdatedTime(System.currentTimeMillis());
            }
            subTasks.add(subTsk.build());
        }
        builder.clearSubTasks();
        builder.addAllSubTasks(subTasks);

        logger.info("updated updatePreFilterProgress of {} to : {}, {}",
                builder.getMetadata().getTaskId(), builder.getStatus(),
                builder.getProgress());

        return builder.build();
    }

    // Example: 8 entities passed, 2 filter responses with one missing error code gives succeeded
    // 1, failed 1, totalWork 10; FILTER_APPS gets 1/1 of 2, each valid subtask gets total 8, and
    // the top level gets total 10 with 1/1 added to its stored counts.
    protected <T> TaskProgressResponseV2 getPostFilterProgress(
            final TaskProgressResponseV2 currProgress, final Set<T> mks,
            final Set<TaskResponse> responses) {
        taskContext.getTimeTracker().start("updatePostFilterProgress");
        final TaskProgressResponseV2.Builder builder = currProgress.toBuilder();
        logger.info("updatePostFilterProgress mks: {}, responses: {}", mks.size(),
                responses.size());

        // Total work for the whole job is the entities still to process plus the responses already
        // settled by the filter.
        final int totalWork = mks.size() + responses.size();
        // Besides counting, this appends one property set per filter response to the record.
        final int succeeded = setPropertiesPerAPP(builder, responses);

        final double workFailed = (double) responses.size() - succeeded;

        final List<TaskProgressResponseV2> subTasks = new ArrayList<>();
        for (final TaskProgressResponseV2.Builder subTsk : builder.getSubTasksBuilderList()) {
            if (subTsk.getMetadata().getTaskName()
                    .equals(KeyValTaskProgressManagerConstants.Tasks.FILTER_APPS.name())) {
                subTsk.setProgress(100d);
                setWorkStatistics(subTsk, succeeded, workFailed, responses.size());
            }

            if (validTasks.contains(subTsk.getMetadata().getTaskName())) {
                // With nothing left for workers, the valid subtasks are set to 100 before
                // setWorkStatistics recomputes them from counts.
                if (mks.isEmpty() == true) {
                    subTsk.setProgress(100d);
                }
                // Adds no counts and only sets the total to the number of entities that workers
                // will handle.
                setWorkStatistics(subTsk, 0, 0, mks.size());
            }
            subTasks.add(subTsk.build());
        }
        builder.clearSubTasks();
        builder.addAllSubTasks(subTasks);
        setWorkStatistics(builder, succeeded, workFailed, totalWork);
        builder.setProgress(KeyValTaskProgressManagerUtils.getUpdatedProgressValue(builder));

        logger.info("updated updatePostFilterProgress of {} to : {}, {}",
                builder.getMetadata().getTaskId(), builder.getStatus(),
                builder.getProgress());
        taskContext.getTimeTracker().stop("updatePostFilterProgress");
        return builder.build();
    }

    // Keeps each work total stored by the post-filter step and adds only this batch's counts; e.g.
    // total 8 with 3 already succeeded plus a batch of 4 with one error gives 6 succeeded and 1
    // failed.
    public TaskProgressResponseV2 getWorkerTaskProgress(final TaskProgressResponseV2 currProgress,
            final Set<TaskResponse> responses) {
        taskContext.getTimeTracker().start("updateProgressForWorker");
        final TaskProgressResponseV2.Builder builder = currProgress.toBuilder();
        final int workSucceeded = setPropertiesPerAPP(builder, responses);
        final double workFailed = (double) responses.size() - workSucceeded;
        final List<TaskProgressResponseV2> subTasks = new ArrayList<>();
        for (final TaskProgressResponseV2.Builder subTask : builder.getSubTasksBuilderList()) {
            if (validTasks.contains(subTask.getMetadata().getTaskName())) {
                // Every valid subtask gets the same batch counts, so if the record holds more than
                // one valid subtask, each of them is credited with the whole batch.
                setWorkStatistics(subTask, workSucceeded, workFailed, subTask.getWorkTotal());
                logger.info("updated workerFilterProgress of {} to : {}, {}",
                        subTask.getMetadata().getTaskId(), subTask.getStatus(),
                        subTask.getProgress());
            }
            subTasks.add(subTask.build());
        }
        builder.clearSubTasks();
        builder.addAllSubTasks(subTasks);
        setWorkStatistics(builder, workSucceeded, workFailed, builder.getWorkTotal());
        logger.info("updated updatePostFilterProgress of {} to : {}, {}",
                builder.getMetadata().getTaskId(), builder.getStatus(),
                builder.getProgress());
        taskContext.getTimeTracker().stop("updateProgressForWorker");
        return builder.build();
    }

    // succeeded and workFailed are added to the builder's current counts, while workTotal replaces
    // the stored total, so each caller must pass only the new work.
    private static void setWorkStatistics(final TaskProgressResponseV2.Builder builder,
            final double succeeded, final double workFailed, final double workTotal) {
        logger.info("FOR TASK: {} succeeded: {} workFailed: {} workTotal: {}",
                builder.getMetadata().getTaskName(), succeeded, workFailed, workTotal);
        final double totalSucceeded = (succeeded + builder.getWorkSucceeded());
        final double totalFailed = workFailed + builder.getWorkFailed();

        builder.setWorkTotal(workTotal);
        builder.setWorkSucceeded(totalSucceeded);
        builder.setWorkFailed(totalFailed);

        final double progress = KeyValTaskProgressManagerUtils.getUpdatedProgressValue(builder);
        builder.setProgress(progress);
        // Counts and progress still change for a cancelled or timed-out task, but its status is
        // kept.
        if (shouldUpdateProgress(builder.getStatus()) == true) {
            // Exact comparison, so FINISHED is set only when the computed progress is exactly 100.
            if (progress == 100) {
                builder.setStatus(ProgressStatus.FINISHED);
            } else {
                builder.setStatus(ProgressStatus.IN_PROGRESS);
            }
        }
        builder.setLastUpdatedTime(System.currentTimeMillis());
    }

    // Appends one key-value set per response to the record's properties and returns how many
    // responses count as succeeded; repeated calls add more sets instead of replacing the earlier
    // ones.
    private static int setPropertiesPerAPP(final TaskProgressResponseV2.Builder builder,
            final Set<TaskResponse> responses) {
        int workSucceeded = 0;
        final List<KeyValueSetDO> keyValueSets = new ArrayList<>();
        for (final TaskResponse response : responses) {
            // A null error code becomes the empty string, which is what is stored under STATUS_KEY
            // for that app.
            final String val =
                    (response.getErrorCode() == null) ? "" : response.getErrorCode().name();
            final KeyValueDO name =
                    KeyValueDO.newBuilder().setKey(APP_NAME_KEY).setValue(response.getName())
                            .build();
            final KeyValueDO errorCode = KeyValueDO.newBuilder().setKey(STATUS_KEY).setValue(val)
                    .build();
            // Holds the details of the app, like its name and the status of the update.
            final KeyValueSetDO.Builder keySetBuilder = KeyValueSetDO.newBuilder()
                    .setKey(response.getKey()).addKeyValues(name).addKeyValues(errorCode);
            // Update details are stored as JSON text only when present, so readers must treat the
            // UPDATE_DETAILS key as optional.
            if (response.updateDetails != null) {
                final Gson gson = CommonUtils.getGsonBuilder().create();
                String jsonStr = gson.toJson(response.updateDetails);
                final KeyValueDO updateDetails =
                        KeyValueDO.newBuilder().setKey(UPDATE_DETAILS).setValue(jsonStr).build();
                keySetBuilder.addKeyValues(updateDetails);
            }
            keyValueSets.add(keySetBuilder.build());

            // Success is judged from the status value alone: a response counts as succeeded when
            // NullOrEmpty accepts val.
            if (NullOrEmpty.isTrue(val)) {
                workSucceeded++;
            }

        }
        builder.addAllProperties(keyValueSets);
        return workSucceeded;
    }

    // Only CANCELLED and TIMED_OUT block updates; ERROR and FINISHED tasks can still be changed.
    private static boolean shouldUpdateProgress(final ProgressStatus responseStatus) {
        if (responseStatus == ProgressStatus.CANCELLED) return false;
        if (responseStatus == ProgressStatus.TIMED_OUT) return false;
        return true;
    }
}
