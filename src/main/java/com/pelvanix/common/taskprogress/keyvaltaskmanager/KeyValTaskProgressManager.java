/*
 * Keeps per-customer progress records of long tasks in the config store's key-value store, and
 * limits how many tasks of a category may be active at once. Each task is stored as Base64 of its
 * protobuf bytes under its own key, and its id is added to a comma-joined list under its
 * category's key. Registration checks the limit, then writes the task tree, then the list. Reads,
 * updates and cancellation go through read and write, and every change stamps lastUpdatedTime. The
 * methods that read and then write are synchronized, which orders calls on this one instance only.
 */
package com.pelvanix.common.taskprogress.keyvaltaskmanager;

import com.google.common.util.concurrent.Futures;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.taskprogress.TaskProgressErrorCode;
import com.pelvanix.common.taskprogress.TaskProgressException;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.utils.KeyValTaskProgressManagerUtils;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskCategory;
import com.pelvanix.progress.TaskMetadata;
import com.pelvanix.progress.TaskProgressResponseV2;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Progress of long tasks kept in the config store's key-value store, per customer: each task under
 * "task_progress:&lt;id&gt;" (Base64 of its TaskProgressResponseV2), and the ids of the tasks of each
 * category under "task_progress_category:&lt;category&gt;".
 */
public class KeyValTaskProgressManager {

    private static final String TASK_KEY = "task_progress:";
    private static final String CATEGORY_KEY = "task_progress_category:";

    private final ConfigStore configStore;

    public KeyValTaskProgressManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Registers a task, NOT_STARTED, with its sub tasks.
     *
     * @return the task's id
     * @throws TaskProgressException ANOTHER_TASK_RUNNING when the category already runs as many
     * tasks as its concurrency allows
     */
    public synchronized String registerNewTask(int customerId, KeyValTaskRequest request) {
        // The check and the writes below hold the same lock, so two callers on this instance
        // cannot both pass the limit for the last free slot.
        if (!canTaskRun(customerId, request.category, request.taskConcurrency)) {
            throw new TaskProgressException(TaskProgressErrorCode.ANOTHER_TASK_RUNNING);
        }
        String taskId = UUID.randomUUID().toString();
        TaskProgressResponseV2 task = toProgress(taskId, request);
        // The record is stored before its id joins the category list, so ids read from the list
        // normally find a record; canTaskRun still skips ids whose record reads as null.
        write(customerId, task);
        // The whole list is read, extended and written back. No code in this class removes an id,
        // so the list grows with every task of the category.
        List<String> ids = categoryTaskIds(customerId, request.category);
        ids.add(taskId);
        Futures.getUnchecked(configStore.getKeyValStore().set(customerId, CATEGORY_KEY + request.category.name(),
                String.join(",", ids), Long.MAX_VALUE));
        return taskId;
    }

    /**
     * @return whether fewer than concurrency tasks of the category are running or not started (tasks
     * past their time-out do not count)
     */
    public synchronized boolean canTaskRun(int customerId, TaskCategory category, int concurrency) {
        int active = 0;
        long now = Clock.instance().getCurrentTimeMillis();
        for (String id : categoryTaskIds(customerId, category)) {
            TaskProgressResponseV2 task = read(customerId, id);
            // Each id costs one store read. Tasks in any status other than NOT_STARTED or
            // IN_PROGRESS, and tasks past their time-out, are not counted.
            if (task != null && isActive(task) && !timedOut(task, now)) {
                active++;
            }
        }
        // Zero or negative concurrency is treated as 1; for example, concurrency 0 with no active
        // task gives 0 < 1, so one task may still run.
        return active < Math.max(1, concurrency);
    }

    /** @throws TaskProgressException NO_TASK_PROGESS_FOUND for an unknown task */
    public TaskProgressResponseV2 getTaskProgress(int customerId, String taskId) {
        // This overload is not synchronized itself but calls the synchronized one, and it never
        // records a time-out.
        return getTaskProgress(customerId, taskId, false);
    }

    /**
     * @param markTimedOut when true, an active task past its time-out is marked (and returned) TIMED_OUT
     * @throws TaskProgressException NO_TASK_PROGESS_FOUND for an unknown task
     */
    public synchronized TaskProgressResponseV2 getTaskProgress(int customerId, String taskId, boolean markTimedOut) {
        TaskProgressResponseV2 task = read(customerId, taskId);
        if (task == null) {
            throw new TaskProgressException(TaskProgressErrorCode.NO_TASK_PROGESS_FOUND);
        }
        // A time-out is stored only when the caller asks for it; otherwise a stale active task is
        // returned exactly as read.
        if (markTimedOut && isActive(task) && timedOut(task, Clock.instance().getCurrentTimeMillis())) {
            task = task.toBuilder().setStatus(ProgressStatus.TIMED_OUT)
                    .setLastUpdatedTime(Clock.instance().getCurrentTimeMillis()).build();
            write(customerId, task);
        }
        return task;
    }

    /**
     * Replaces the task's progress by what the update makes of it, stamping the update time.
     *
     * @return the new progress
     */
    public synchronized TaskProgressResponseV2 updateTaskProgress(int customerId, String taskId,
                                                                  Function<TaskProgressResponseV2, TaskProgressResponseV2> update) {
        // An unknown id throws before update runs. Whatever update returns gets a fresh
        // lastUpdatedTime, and write keys it by its own metadata task id, so update must keep that
        // id to replace this task's record.
        TaskProgressResponseV2 updated = update.apply(getTaskProgress(customerId, taskId)).toBuilder()
                .setLastUpdatedTime(Clock.instance().getCurrentTimeMillis()).build();
        write(customerId, updated);
        return updated;
    }

    /**
     * Marks an active task CANCELLED.
     *
     * @return the task's progress after the call
     */
    public synchronized TaskProgressResponseV2 cancelTaskProgress(int customerId, String taskId) {
        TaskProgressResponseV2 task = getTaskProgress(customerId, taskId);
        // Only NOT_STARTED or IN_PROGRESS tasks change; a task in any other status is returned
        // unchanged and nothing is written.
        if (isActive(task)) {
            task = task.toBuilder().setStatus(ProgressStatus.CANCELLED)
                    .setLastUpdatedTime(Clock.instance().getCurrentTimeMillis()).build();
            write(customerId, task);
        }
        return task;
    }

    private static boolean isActive(TaskProgressResponseV2 task) {
        return task.getStatus() == ProgressStatus.NOT_STARTED || task.getStatus() == ProgressStatus.IN_PROGRESS;
    }

    private static boolean timedOut(TaskProgressResponseV2 task, long now) {
        int timeout = task.getMetadata().getTimeOutInSec();
        // A time-out of 0 or less means none. For example, 60 s for a task started at 1,000 ms is
        // exceeded once now passes 61,000; multiplying by 1000L keeps the product a long.
        return timeout > 0 && now - task.getMetadata().getStartTime() > timeout * 1000L;
    }

    private TaskProgressResponseV2 toProgress(String taskId, KeyValTaskRequest request) {
        // Math.toIntExact throws ArithmeticException when the requested time-out does not fit in
        // an int.
        TaskMetadata.Builder metadata = TaskMetadata.newBuilder()
                .setTaskId(taskId)
                .setCategory(request.category)
                .setTaskType(request.taskType)
                .setWeight(request.weight)
                .setStartTime(Clock.instance().getCurrentTimeMillis())
                .setTimeOutInSec(Math.toIntExact(request.taskTimeOutInSec));
        if (request.name != null) {
            metadata.setTaskName(request.name.name());
        }
        if (request.startedBy != null) {
            metadata.setStartedBy(request.startedBy);
        }
        TaskProgressResponseV2.Builder task = TaskProgressResponseV2.newBuilder()
                .setMetadata(metadata)
                .setStatus(ProgressStatus.NOT_STARTED)
                .setProgress(0.0)
                .setLastUpdatedTime(Clock.instance().getCurrentTimeMillis());
        for (KeyValTaskRequest sub : request.subTaskList) {
            // Sub tasks get ids from the count added so far, recursively, so the second sub task
            // of the first sub task of T is T/0/1. They are kept inside the parent's message, not
            // under keys of their own.
            task.addSubTasks(toProgress(taskId + "/" + task.getSubTasksCount(), sub));
        }
        return task.build();
    }

    private List<String> categoryTaskIds(int customerId, TaskCategory category) {
        String ids = Futures.getUnchecked(configStore.getKeyValStore().get(customerId, CATEGORY_KEY + category.name()));
        List<String> list = new ArrayList<>();
        // A missing or empty value gives an empty list. A new mutable list is returned each time,
        // which registerNewTask appends to.
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids.split(",")) {
                list.add(id);
            }
        }
        return list;
    }

    private void write(int customerId, TaskProgressResponseV2 task) {
        // The record key comes from the message's own task id, and the protobuf bytes are stored
        // as Base64 text.
        Futures.getUnchecked(configStore.getKeyValStore().set(customerId, TASK_KEY + task.getMetadata().getTaskId(),
                Base64.getEncoder().encodeToString(task.toByteArray()), Long.MAX_VALUE));
    }

    private TaskProgressResponseV2 read(int customerId, String taskId) {
        String value = Futures.getUnchecked(configStore.getKeyValStore().get(customerId, TASK_KEY + taskId));
        // A missing key gives null for callers to handle. Text that is not valid Base64 makes the
        // decoder throw IllegalArgumentException, while bytes that do not parse become
        // IllegalStateException.
        if (value == null) {
            return null;
        }
        try {
            return TaskProgressResponseV2.parseFrom(Base64.getDecoder().decode(value));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException("Bad task progress of " + taskId, e);
        }
    }
}
