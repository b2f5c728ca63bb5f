package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyPortRange {
    private int start;
    private int end;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
