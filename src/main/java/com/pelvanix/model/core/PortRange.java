package com.pelvanix.model.core;

/**
 * A port range, as part of the model.
 */
public class PortRange {
    private int end;
    private int start;

    public PortRange() {
    }

    /** The ports from start to end, both included. */
    public PortRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortRange && ((PortRange) o).start == start && ((PortRange) o).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }
}
