package com.pelvanix.programs.analytics;

/**
 * An analytics computation went past one of its limits, e.g. too many buckets to group flows in.
 */
public class AnaLimitsBreachedException extends RuntimeException {

    /** The limit that was breached. */
    public enum BreachType {
        /** The number of buckets (groups) of a computation. */
        BUCKET
    }

    private final BreachType breachType;

    public AnaLimitsBreachedException(String message, BreachType breachType) {
        super(message);
        this.breachType = breachType;
    }

    public BreachType getBreachType() {
        return breachType;
    }
}
