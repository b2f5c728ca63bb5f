package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class IdRange {
    private long end;
    private int start;

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
