package com.pelvanix.query.parser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The period a query looks at, both ends included; an end left null is open (no lower bound, or up
 * to the present). isNow marks the zero-width range of the present moment, which asks for the
 * current state only.
 */
public class TimeRange {
    public DateTime lowerBound;
    public DateTime upperBound;
    public boolean isNow;

    public TimeRange() {
    }

    public TimeRange(long lowerBound, long upperBound) {
        this(new DateTime(lowerBound, DateTimeZone.UTC), new DateTime(upperBound, DateTimeZone.UTC));
    }

    public TimeRange(DateTime lowerBound, DateTime upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /** @return the lower end in ms since epoch, 0 when open */
    public long getLowerBound() {
        return lowerBound == null ? 0 : lowerBound.getMillis();
    }

    /** @return the upper end in ms since epoch, the present when open */
    public long getUpperBound() {
        return upperBound == null ? System.currentTimeMillis() : upperBound.getMillis();
    }

    @Override
    public String toString() {
        return isNow ? "now" : "[" + lowerBound + ", " + upperBound + "]";
    }
}
