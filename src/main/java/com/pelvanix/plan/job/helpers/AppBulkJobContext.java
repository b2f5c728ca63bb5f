/*
 * Holds the shared state of one application bulk job: the task id, time, user and customer, helper
 * objects passed in or built once, a tier count read before the job starts, a mutable tier
 * counter, and, for save tasks, the set of app names already in the config store. The task's
 * progress status is read from the key-value progress manager through a supplier that caches the
 * answer for CACHE_DUR milliseconds, so repeated status checks do not each query the store.
 * toString, equals and hashCode all call that supplier, so each of them can trigger a store read
 * and can see a status that changes over time.
 */
package com.pelvanix.plan.job.helpers;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.taskprogress.keyvaltaskmanager.KeyValTaskProgressManager;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.plan.service.helper.CurationInfoUtils;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskProgressResponseV2;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.common.util.set.Sets;

/**
 * Task context for an application bulk task.
 *
 */
public class AppBulkJobContext {
    /**
     * Cache lifetime in milliseconds for the status supplier; a status change can take up to 500
     * ms to show in getProgressStatus.
     */
    private static final long CACHE_DUR = 500;

    /**
     * Matched with contains, not equals, so any task id with this substring anywhere in it
     * triggers loading of existing app names.
     */
    public static final String SAVE_TASK_ID = "SAVE";

    private final String taskId;

    private final long time;

    private final String user;

    private final int customerId;

    private final TimeTracker timeTracker;

    private final ArkinGroupUtils arkinGroupUtils;

    private final CurationInfoUtils curationInfoUtils;

    private final KeyValTaskProgressManager keyValTaskProgressManager;

    private final AppUpdateUtils appUpdateUtils;

    /**
     * Snapshot taken once in the constructor from getCurrentTierCount; later tier changes are not
     * reflected here.
     */
    private final int preBulkJobTierCount;

    /**
     * Starts at 0 and is handed out as-is by getJobTierCount, so every holder of the context
     * shares and updates the same counter without locking.
     */
    private AtomicInteger jobTierCount = new AtomicInteger(0);

    /**
     * The lambda is only invoked on the first get(), after construction finishes, so it can use
     * fields that the constructor assigns after this initializer runs.
     */
    private final Supplier<ProgressStatus> progressStatus = Suppliers.memoizeWithExpiration(this::getTaskStatus,
        CACHE_DUR, TimeUnit.MILLISECONDS);

    /**
     * Present only for save tasks and empty otherwise, so callers can tell "not loaded" apart from
     * "loaded but no names".
     */
    private final Optional<Set<String>> existingAppNames;

    public AppBulkJobContext(String taskId, long time, String user,
            ArkinGroupUtils arkinGroupUtils, int customerId, TimeTracker timeTracker,
            KeyValTaskProgressManager keyValTaskProgressManager) throws Exception {
        // Delegates with a null AppUpdateUtils, so getAppUpdateUtils returns null for contexts
        // built this way.
        this(taskId, time, user, arkinGroupUtils, customerId, timeTracker, keyValTaskProgressManager,
            null);
    }

    public AppBulkJobContext(String taskId, long time, String user,
            ArkinGroupUtils arkinGroupUtils, int customerId, TimeTracker timeTracker,
            KeyValTaskProgressManager keyValTaskProgressManager, AppUpdateUtils appUpdateUtils)
            throws Exception {
        this.taskId = taskId;
        this.time = time;
        this.user = user;
        this.arkinGroupUtils = arkinGroupUtils;
        // arkinGroupUtils must be non-null here, since it is dereferenced right away.
        this.curationInfoUtils = new CurationInfoUtils(arkinGroupUtils.getConfigStore(),
            arkinGroupUtils.getIndexOpsHelper());
        this.customerId = customerId;
        this.timeTracker = timeTracker;
        this.keyValTaskProgressManager = keyValTaskProgressManager;
        this.preBulkJobTierCount = arkinGroupUtils.getCurrentTierCount(customerId);
        this.appUpdateUtils = appUpdateUtils;

        // Only the values of the returned map are kept, and the HashSet drops duplicates; e.g. a
        // task id such as "APP_SAVE_7" loads the names, while "APP_DELETE_7" leaves the Optional
        // empty.
        this.existingAppNames =
            taskId.contains(SAVE_TASK_ID)
                ? Optional.of(Sets.newHashSet(arkinGroupUtils.getAppNamesFromConfigStore(customerId)
                    .values()))
                : Optional.empty();
    }

    /**
     * Target of the memoizing supplier; it is never called directly, so every status read by this
     * class goes through the cache.
     */
    private ProgressStatus getTaskStatus() {
        final TaskProgressResponseV2 taskProgress = getKeyValTaskProgressManager().getTaskProgress(
            customerId, getTaskId(), false);
        return taskProgress.getStatus();
    }


    public int getPreBulkJobTierCount() {
        return preBulkJobTierCount;
    }

    public long getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }

    public ArkinGroupUtils getArkinGroupUtils() {
        return arkinGroupUtils;
    }

    public CurationInfoUtils getCurationInfoUtils() {
        return curationInfoUtils;
    }

    public int getCustomerId() {
        return customerId;
    }

    public TimeTracker getTimeTracker() {
        return timeTracker;
    }

    public String getTaskId() {
        return taskId;
    }

    public KeyValTaskProgressManager getKeyValTaskProgressManager() {
        return keyValTaskProgressManager;
    }

    /**
     * Two calls within 500 ms return the same status even if the stored task changed in between.
     */
    public ProgressStatus getProgressStatus() {
        return progressStatus.get();
    }

    public AtomicInteger getJobTierCount() {
        return jobTierCount;
    }

    public Optional<Set<String>> getExistingAppNames() {
        return existingAppNames;
    }

    @Override
    public String toString() {
        return "ApplicationBulkTaskContext{" +
                "taskId='" + taskId + '\'' +
                ", time=" + time +
                ", user='" + user + '\'' +
                ", customerId=" + customerId +
                ", timeTracker=" + timeTracker +
                ", arkinGroupUtils=" + arkinGroupUtils +
                ", taskProgressManager=" + keyValTaskProgressManager +
                ", progressStatus=" + progressStatus.get() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppBulkJobContext that = (AppBulkJobContext) o;
        // existingAppNames, jobTierCount, preBulkJobTierCount, curationInfoUtils and
        // appUpdateUtils take no part in equality; the status part uses the cached supplier value
        // of each object.
        return time == that.time &&
                customerId == that.customerId &&
                Objects.equals(taskId, that.taskId) &&
                Objects.equals(user, that.user) &&
                Objects.equals(timeTracker, that.timeTracker) &&
                Objects.equals(arkinGroupUtils, that.arkinGroupUtils) &&
                Objects.equals(keyValTaskProgressManager, that.keyValTaskProgressManager) &&
                progressStatus.get() == that.progressStatus.get();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, including the current cached status.
        return Objects
                .hash(taskId, time, user, customerId, timeTracker, arkinGroupUtils,
                        keyValTaskProgressManager,
                        progressStatus.get());
    }

    public AppUpdateUtils getAppUpdateUtils() {
        return appUpdateUtils;
    }
}
