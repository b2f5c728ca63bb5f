package com.pelvanix.query.parser;

/**
 * The period a query looks at, in ms since epoch, both ends included.
 */
public class TimeRange {
    public final long lowerBound;
    public final long upperBound;

    public TimeRange(long lowerBound, long upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public String toString() {
        return "[" + lowerBound + ", " + upperBound + "]";
    }
}
