/*
 * Holds the column titles for the flow table and the lowercase dotted keys that name them. mapping
 * turns a key into its title for the four metric columns only, leaving the source and destination
 * keys unmapped.
 */
package com.pelvanix.programs.plan.table;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class TableConstants {

    public static final String SOURCE = "Source";
    public static final String DESTINATION = "Destination";
    public static final String RELATED_FLOWS = "Related Flows";
    public static final String SUM_OF_BYTES = "Sum of Bytes";
    public static final String MAX_OF_TRAFFIC_RATE = "Max of Traffic Rate";
    public static final String COUNT_OF_SESSIONS = "Count of Sessions";

    public static final String DISPLAY_NAME_SOURCE = "source";
    public static final String DISPLAY_NAME_DESTINATION = "destination";
    public static final String DISPLAY_NAME_RELATED_FLOWS = "related.flows";
    public static final String DISPLAY_NAME_SUM_OF_BYTES = "sum.bytes";
    public static final String DISPLAY_NAME_MAX_OF_TRAFFIC_RATE = "max.traffic.rate";
    public static final String DISPLAY_NAME_COUNT_OF_SESSIONS = "count.sessions";

    /**
     * An immutable map, so it cannot change at runtime. Looking up the source or destination key
     * returns null.
     */
    public static final Map<String, String> mapping = ImmutableMap.of(DISPLAY_NAME_RELATED_FLOWS, RELATED_FLOWS,
        DISPLAY_NAME_SUM_OF_BYTES, SUM_OF_BYTES, DISPLAY_NAME_MAX_OF_TRAFFIC_RATE, MAX_OF_TRAFFIC_RATE,
        DISPLAY_NAME_COUNT_OF_SESSIONS, COUNT_OF_SESSIONS);

}
