package com.pelvanix.common.utils;

/**
 * The resolutions metrics are kept at.
 */
public final class MetricResolution {

    private MetricResolution() {
    }

    public enum Interval {
        ONE_MINUTE(60),
        FIVE_MINUTES(300),
        THIRTY_MINUTES(1800),
        TWO_HOURS(7200),
        ONE_DAY(86400);

        /** Length of the interval in seconds. */
        public final int seconds;

        Interval(int seconds) {
            this.seconds = seconds;
        }
    }
}
