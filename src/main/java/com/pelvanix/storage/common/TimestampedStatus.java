package com.pelvanix.storage.common;

/**
 * A version of a property group: its time, and whether that version is a delete.
 */
public class TimestampedStatus {
    public final long timestamp;
    public final boolean deleted;

    public TimestampedStatus(long timestamp, boolean deleted) {
        this.timestamp = timestamp;
        this.deleted = deleted;
    }
}
