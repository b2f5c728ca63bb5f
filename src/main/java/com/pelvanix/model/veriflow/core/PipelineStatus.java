package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of the pipeline stages a device or a network went through: the stages that failed,
 * with their messages. No failed stage means success.
 */
public class PipelineStatus {
    private final List<String> failedStages = new ArrayList<>();

    public boolean isSuccessful() {
        return failedStages.isEmpty();
    }

    public void addFailedStage(String stage) {
        failedStages.add(stage);
    }

    /** The failed stages as one list text, e.g. "parse: no interfaces, model: no routes". */
    public String getFailedStagesAsList() {
        return String.join(", ", failedStages);
    }
}
