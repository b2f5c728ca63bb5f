package com.pelvanix.progress;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Progress of the requests running in this process, by request id. A request is made of weighted
 * sub tasks: a sub task's weight is its share of the whole in percent (e.g. 15 for fetching and 85
 * for processing), its progress a percentage. The request's progress is the weighted sum, as a
 * fraction from 0 to 1; its status is the one last set, or ERROR once a sub task failed.
 */
public final class ProgressManager {

    private static final class SubTask {
        String message;
        double weight;
        double percent;
        ProgressStatus status;
    }

    private static final class Request {
        TaskType taskType = TaskType.SEQUENTIAL;
        ProgressStatus status = ProgressStatus.NOT_STARTED;
        String message;
        final Map<ProgressConstants.Tasks, SubTask> subTasks = new LinkedHashMap<>();
        TaskProgressResponse fromResponse;
    }

    private static final Map<String, Request> REQUESTS = new ConcurrentHashMap<>();
    private static final Request UNTRACKED = new Request();

    private ProgressManager() {
    }

    /** Starts (or starts again) the progress of the request: not started, no sub tasks. */
    public static void initProgressRequest(String requestId) {
        if (requestId != null) {
            REQUESTS.put(requestId, new Request());
        }
    }

    public static void updateTaskType(String requestId, TaskType taskType, ProgressStatus status) {
        Request request = request(requestId);
        synchronized (request) {
            request.taskType = taskType;
            request.status = status;
        }
    }

    /**
     * @param weight  the sub task's share of the request, in percent
     * @param percent how far the sub task is, in percent
     */
    public static void registerSubTask(String requestId, ProgressConstants.Tasks task, String message, double weight,
                                       double percent, ProgressStatus status) {
        Request request = request(requestId);
        synchronized (request) {
            SubTask subTask = new SubTask();
            subTask.weight = weight;
            request.subTasks.put(task, subTask);
            update(request, subTask, message, percent, status);
        }
    }

    /** @param percent how far the sub task is, in percent */
    public static void updateSubTaskProgress(String requestId, ProgressConstants.Tasks task, String message,
                                             double percent, ProgressStatus status) {
        Request request = request(requestId);
        synchronized (request) {
            SubTask subTask = request.subTasks.get(task);
            if (subTask == null) {
                throw new IllegalStateException("Sub task " + task + " of request " + requestId + " is not registered");
            }
            update(request, subTask, message, percent, status);
        }
    }

    /** The sub task has done workDone of workTotal units (e.g. flows); no work at all counts as done. */
    public static void updateSubTaskProgress(String requestId, ProgressConstants.Tasks task, String message,
                                             double workDone, double workTotal, ProgressStatus status) {
        double percent = workTotal > 0 ? Math.min(100.0, 100.0 * workDone / workTotal) : 100.0;
        updateSubTaskProgress(requestId, task, message, percent, status);
    }

    /** Takes the progress another process (a grid job) reported for the request as the request's own. */
    public static void updateTaskFromResponse(String requestId, TaskProgressResponse response) {
        Request request = request(requestId);
        synchronized (request) {
            request.fromResponse = response;
            if (response.hasStatus()) {
                request.status = response.getStatus();
            }
        }
    }

    /** @return the request's progress now, or null for a request never started */
    public static TaskProgressResponse getUpdatedTaskProgress(String requestId) {
        Request request = requestId == null ? null : REQUESTS.get(requestId);
        if (request == null) {
            return null;
        }
        synchronized (request) {
            if (request.fromResponse != null && request.subTasks.isEmpty()) {
                return request.fromResponse.toBuilder().setRequestId(requestId).setStatus(request.status).build();
            }
            double fraction = 0;
            for (SubTask subTask : request.subTasks.values()) {
                fraction += subTask.weight * subTask.percent / 10000.0;
            }
            TaskProgressResponse.Builder builder = TaskProgressResponse.newBuilder()
                    .setRequestId(requestId)
                    .setStatus(request.status)
                    .setProgress(Math.min(1.0, fraction));
            if (request.message != null) {
                builder.setMessage(request.message);
            }
            return builder.build();
        }
    }

    private static void update(Request request, SubTask subTask, String message, double percent,
                               ProgressStatus status) {
        subTask.message = message;
        subTask.percent = Math.max(0, Math.min(100.0, percent));
        subTask.status = status;
        if (message != null) {
            request.message = message;
        }
        if (status == ProgressStatus.ERROR) {
            request.status = ProgressStatus.ERROR;
        }
    }

    /** @return the progress of the request; requests without an id (nobody follows them) share one that nothing reads */
    private static Request request(String requestId) {
        return requestId == null ? UNTRACKED : REQUESTS.computeIfAbsent(requestId, id -> new Request());
    }
}
