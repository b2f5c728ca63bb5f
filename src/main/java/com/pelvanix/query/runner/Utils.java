package com.pelvanix.query.runner;

/** Helpers that build search queries. */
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
}
