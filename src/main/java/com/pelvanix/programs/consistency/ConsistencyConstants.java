/*
 * Configuration keys and default values for consistency handlers; BaseConsistencyHandler reads
 * PERSIST_REPORT, which is off by default.
 */
package com.pelvanix.programs.consistency;

public final class ConsistencyConstants {

    private ConsistencyConstants() {
        // prevent instantiation
    }

    public static final String TIME_DIFF_IN_SECS = "TIME_DIFF_IN_SECS";
    public static final int DEFAULT_TIME_DIFF_IN_SECS = 7200; // 2 hours
    /**
     * The long literals keep the product in long arithmetic: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final long DEFAULT_SPAN_MS = 24l * 60l * 60l * 1000l; // 1 day

    public static final boolean DEFAULT_VALUE_DOOP_MODE = false;

    public static final String PERSIST_REPORT = "PERSIST_REPORT";
    public static final boolean DEFAULT_VALUE_PERSIST_REPORT = false;

    public static final String REFERENCE_TIME_DIFF_IN_SECS = "REFERENCE_TIME_DIFF_IN_SECS";
    public static final long DEFAULT_REFERENCE_TIME_DIFF_IN_SECS = 14400; // 4 hours

}
