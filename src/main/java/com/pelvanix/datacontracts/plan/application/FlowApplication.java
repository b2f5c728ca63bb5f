package com.pelvanix.datacontracts.plan.application;

/**
 * An application discovered from flows, with how confident the discovery is.
 */
public class FlowApplication extends Application {

    private String confidenceScore;

    public String getConfidenceScore() {
        return confidenceScore;
    }

    public void setConfidenceScore(String confidenceScore) {
        this.confidenceScore = confidenceScore;
    }

    /** Confidence levels of a flow-discovered application, as shown to the user. */
    public enum ConfidenceScore {
        LOW("Low"),
        MEDIUM("Medium"),
        HIGH("High");

        private final String score;

        ConfidenceScore(String score) {
            this.score = score;
        }

        public String getScore() {
            return score;
        }
    }
}
