/*
 * Carries a top-talkers task's outcome, either per-metric result lists with a cardinality or a
 * query exception; each constructor sets only its own side and leaves the rest at default values.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.pelvanix.computegrid.task.TopTalkersJobOutput;

import java.util.List;
import java.util.Map;

class TopTalkersTaskOutput {
    long cardinality;
    Map<String, List<TopTalkersFinalResult>> metricsToResults;
    TopTalkersJobOutput.QueryException exception;

    TopTalkersTaskOutput(Map<String, List<TopTalkersFinalResult>> metricsToResults, long cardinality) {
        this.metricsToResults = metricsToResults;
        this.cardinality = cardinality;
    }

    TopTalkersTaskOutput(TopTalkersJobOutput.QueryException exception) {
        this.exception = exception;
    }
}
