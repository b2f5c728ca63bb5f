package com.pelvanix.storage.common;

import java.util.Objects;

/**
 * Which points of a time series to read: those from startTime to endTime (ms since epoch, start
 * included, end excluded), and of those only the last lastN when lastN is positive.
 */
public class TimeSeriesFilter {
    public long startTime;
    public long endTime = Long.MAX_VALUE;
    public int lastN;

    public TimeSeriesFilter() {
    }

    public TimeSeriesFilter(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** @return whether a point at the time is in the period */
    public boolean contains(long time) {
        return time >= startTime && time < endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeSeriesFilter)) {
            return false;
        }
        TimeSeriesFilter f = (TimeSeriesFilter) o;
        return startTime == f.startTime && endTime == f.endTime && lastN == f.lastN;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime, lastN);
    }

    @Override
    public String toString() {
        return "[" + startTime + ", " + endTime + ")" + (lastN > 0 ? " last " + lastN : "");
    }
}
