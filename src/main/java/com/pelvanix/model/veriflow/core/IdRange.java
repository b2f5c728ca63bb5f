package com.pelvanix.model.veriflow.core;

/**
 * An inclusive range of ids (VLANs, ports), e.g. 1-4094; a single id is a range of one.
 */
public class IdRange {
    private int end;
    private int start;

    public IdRange() {
    }

    public IdRange(int id) {
        this(id, id);
    }

    public IdRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public IdRange(long start, long end) {
        this((int) start, (int) end);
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

    public boolean contains(long id) {
        return id >= start && id <= end;
    }
}
