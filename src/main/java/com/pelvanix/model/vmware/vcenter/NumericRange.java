package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter numeric range object as the collector sends it, read from JSON.
 */
public class NumericRange {
    private int end;
    private int start;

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
}
