package com.pelvanix.components.computegrid;

import com.pelvanix.common.taskprogress.contracts.DistributedTaskProgressManager;

import java.util.List;

/** Progress as a number per node (a fraction or a percentage); the job's is the nodes' mean. */
public class PercentageProgressManager implements DistributedTaskProgressManager<Double> {

    @Override
    public Double combine(List<Double> nodeProgress) {
        double sum = 0;
        for (Double p : nodeProgress) {
            sum += p == null ? 0 : p;
        }
        return nodeProgress.isEmpty() ? 0.0 : sum / nodeProgress.size();
    }
}
