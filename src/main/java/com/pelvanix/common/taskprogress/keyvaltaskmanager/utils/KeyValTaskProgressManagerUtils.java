package com.pelvanix.common.taskprogress.keyvaltaskmanager.utils;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskCategory;
import com.pelvanix.progress.TaskProgressResponseV2;
import com.pelvanix.progress.TaskProgressResponseV2OrBuilder;

/**
 * Progress arithmetic of tasks with sub tasks.
 */
public final class KeyValTaskProgressManagerUtils {

    /** Policy key (namespace "taskProgress") of a category's concurrency, e.g. "applicationConcurrency". */
    private static final String CONCURRENCY_SUFFIX = "Concurrency";
    private static final int DEFAULT_CONCURRENCY = 1;

    private KeyValTaskProgressManagerUtils() {
    }

    /**
     * @return the task's progress from its sub tasks: the sum of each sub task's progress times its
     * weight (a finished sub task counts as done); without sub tasks, its own progress
     */
    public static double getUpdatedProgressValue(TaskProgressResponseV2OrBuilder task) {
        if (task.getSubTasksCount() == 0) {
            return task.getProgress();
        }
        double progress = 0;
        for (TaskProgressResponseV2 sub : task.getSubTasksList()) {
            double done = sub.getStatus() == ProgressStatus.FINISHED ? 1.0 : sub.getProgress();
            progress += done * sub.getMetadata().getWeight();
        }
        return Math.min(1.0, progress);
    }

    /** @return how many tasks of the category may run at once for the customer */
    public static int getTaskConcurrency(int customerId, IPolicyManager policyManager, TaskCategory category) {
        Object value = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.TASK_PROGRESS.value,
                category.name().toLowerCase() + CONCURRENCY_SUFFIX);
        return value == null ? DEFAULT_CONCURRENCY : Integer.parseInt(String.valueOf(value));
    }
}
