package com.pelvanix.query.parser;

import org.joda.time.DateTime;

/**
 * The period a query looks at, in ms since epoch, both ends included. isNow marks the zero-width
 * range of the present moment, which asks for the current state only.
 */
public class TimeRange {
    public final long lowerBound;
    public final long upperBound;
    public boolean isNow;

    public TimeRange(long lowerBound, long upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public TimeRange(DateTime lowerBound, DateTime upperBound) {
        this(lowerBound.getMillis(), upperBound.getMillis());
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public long getUpperBound() {
        return upperBound;
    }

    @Override
    public String toString() {
        return isNow ? "now" : "[" + lowerBound + ", " + upperBound + "]";
    }
}
