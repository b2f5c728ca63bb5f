package com.pelvanix.query.parser;

import org.joda.time.DateTime;

/**
 * The period a query looks at, both ends included; a null upper bound leaves the range open to
 * the present. isNow marks the zero-width range of the present moment, which asks for the current
 * state only.
 */
public class TimeRange {
    public DateTime lowerBound;
    public DateTime upperBound;
    public boolean isNow;

    public TimeRange() {
    }

    public TimeRange(long lowerBound, long upperBound) {
        this(new DateTime(lowerBound), new DateTime(upperBound));
    }

    public TimeRange(DateTime lowerBound, DateTime upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * @return the lower bound in ms since epoch, 0 when there is none
     */
    public long getLowerBound() {
        return lowerBound == null ? 0L : lowerBound.getMillis();
    }

    /**
     * @return the upper bound in ms since epoch, the present when there is none
     */
    public long getUpperBound() {
        return upperBound == null ? System.currentTimeMillis() : upperBound.getMillis();
    }

    @Override
    public String toString() {
        return isNow ? "now" : "[" + lowerBound + ", " + upperBound + "]";
    }
}
