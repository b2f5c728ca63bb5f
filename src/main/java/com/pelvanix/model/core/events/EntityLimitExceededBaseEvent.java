/*
 * Problem event holding the numbers behind an entity limit: an absolute limit, lower and upper
 * thresholds, and a flag for whether the limit is percentage based. All four are primitives, so
 * unset values read as 0 or false rather than null. No method here relates or checks them, for
 * example that lower stays below upper.
 */
package com.pelvanix.model.core.events;

/**
 * Event: entity limit exceeded base event.
 */
public class EntityLimitExceededBaseEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.EntityLimitExceededBaseEvent";
    private long upperThreshold;
    private boolean percentageBasedLimit;
    private long lowerThreshold;
    private long absoluteLimit;

    public long getAbsoluteLimit() {
        return absoluteLimit;
    }

    public void setAbsoluteLimit(long absoluteLimit) {
        this.absoluteLimit = absoluteLimit;
    }

    public long getLowerThreshold() {
        return lowerThreshold;
    }

    public void setLowerThreshold(long lowerThreshold) {
        this.lowerThreshold = lowerThreshold;
    }

    public boolean isPercentageBasedLimit() {
        return percentageBasedLimit;
    }

    public void setPercentageBasedLimit(boolean percentageBasedLimit) {
        this.percentageBasedLimit = percentageBasedLimit;
    }

    public long getUpperThreshold() {
        return upperThreshold;
    }

    public void setUpperThreshold(long upperThreshold) {
        this.upperThreshold = upperThreshold;
    }
}
