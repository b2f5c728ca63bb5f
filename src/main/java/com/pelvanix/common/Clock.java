package com.pelvanix.common;

/**
 * The time source of the programs: "now" is read from here rather than from System, so that all
 * programs of a process share one clock.
 */
public class Clock {

    private static final Clock INSTANCE = new Clock();

    public static Clock instance() {
        return INSTANCE;
    }

    /** @return the current time in ms since epoch */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
