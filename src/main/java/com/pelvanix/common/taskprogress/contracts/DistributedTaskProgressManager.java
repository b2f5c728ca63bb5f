package com.pelvanix.common.taskprogress.contracts;

import java.util.List;

/**
 * Makes one progress report of a job out of the reports of the nodes it runs on.
 *
 * @param <P> the form progress is told in
 */
public interface DistributedTaskProgressManager<P> {

    /** @return the job's progress, from its nodes' reports (at least one) */
    P combine(List<P> nodeProgress);
}
