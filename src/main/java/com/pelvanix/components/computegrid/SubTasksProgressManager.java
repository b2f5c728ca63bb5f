package com.pelvanix.components.computegrid;

import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;
import com.pelvanix.progress.ProgressStatus;
import com.pelvanix.progress.TaskProgressResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of a job whose nodes each run the same named sub tasks in order. The job's progress is
 * the mean of the nodes'; it has failed when a node failed, is finished when all nodes are, and
 * its message is that of the node furthest behind.
 */
public class SubTasksProgressManager implements DistributedTaskProgressManager<TaskProgressResponse> {

    private final List<String> subTasks;

    public SubTasksProgressManager(List<String> subTasks) {
        this.subTasks = new ArrayList<>(subTasks);
    }

    /** @return the names of the sub tasks, in the order they run */
    public List<String> getSubTasks() {
        return subTasks;
    }

    @Override
    public TaskProgressResponse combine(List<TaskProgressResponse> nodeProgress) {
        TaskProgressResponse.Builder job = TaskProgressResponse.newBuilder();
        double sum = 0;
        boolean allFinished = true;
        boolean failed = false;
        TaskProgressResponse slowest = null;
        for (TaskProgressResponse node : nodeProgress) {
            sum += node.getProgress();
            allFinished &= node.getStatus() == ProgressStatus.FINISHED;
            failed |= node.getStatus() == ProgressStatus.ERROR;
            if (slowest == null || node.getProgress() < slowest.getProgress()) {
                slowest = node;
            }
            if (node.hasRequestId()) {
                job.setRequestId(node.getRequestId());
            }
        }
        job.setProgress(nodeProgress.isEmpty() ? 0.0 : sum / nodeProgress.size());
        if (failed) {
            job.setStatus(ProgressStatus.ERROR);
        } else if (allFinished && !nodeProgress.isEmpty()) {
            job.setStatus(ProgressStatus.FINISHED);
        } else {
            job.setStatus(nodeProgress.isEmpty() ? ProgressStatus.NOT_STARTED : ProgressStatus.IN_PROGRESS);
        }
        if (slowest != null && slowest.hasMessage()) {
            job.setMessage(slowest.getMessage());
        }
        return job.build();
    }
}
