package com.pelvanix.query.runner;

/** Helpers that build search queries, and day buckets of times. */
public final class Utils {

    private Utils() {
    }

    /**
     * @return the query that reads the property of every object of the type the filter keeps:
     * "property of type where filter" (no where clause for an empty filter)
     */
    public static String composeQuery(String property, String type, String filter) {
        String query = property + " of " + type;
        return filter == null || filter.trim().isEmpty() ? query : query + " where " + filter;
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** @return the day (UTC, counted from the epoch) the time falls in */
    public static int getDayBucket(long timeMs) {
        return (int) Math.floorDiv(timeMs, DAY_MS);
    }

    /**
     * @return the days of the period (from, to]: from the day of from up to, not including, the
     * day of to (empty when both fall in the same day)
     */
    public static java.util.List<Integer> getDayBucketRange(long from, long to) {
        java.util.List<Integer> days = new java.util.ArrayList<>();
        for (int day = getDayBucket(from); day < getDayBucket(to); day++) {
            days.add(day);
        }
        return days;
    }
}
