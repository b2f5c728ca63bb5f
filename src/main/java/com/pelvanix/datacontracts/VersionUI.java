package com.pelvanix.datacontracts;

/**
 * The version of an entity or event document: the time it is read at and the span it was valid
 * in. endTime is null while the version is current, closeTime is set once an event was closed.
 */
public class VersionUI {

    private Long time;
    private long startTime;
    private Long endTime;
    private Long closeTime;

    public VersionUI() {
    }

    public VersionUI(Long time, long startTime, Long endTime, Long closeTime) {
        this.time = time;
        this.startTime = startTime;
        this.endTime = endTime;
        this.closeTime = closeTime;
    }

    public Long getTime() {
        return time;
    }

    public long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getCloseTime() {
        return closeTime;
    }
}
