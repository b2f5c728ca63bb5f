/*
 * Unchecked exception recording an observed count and the limit it exceeded; the constructor takes
 * the count before the limit.
 */
package com.pelvanix.plan2.topology;

public class LimitExceededException extends RuntimeException {
    public final int limit; public final int value;

    public LimitExceededException(String message, int appFlowCount, int appFlowLimit) {
        super(message);
        this.value = appFlowCount;
        this.limit = appFlowLimit;
    }
    public int getLimit() {
        return limit;
    }

    public int getValue() {
        return value;
    }
}
