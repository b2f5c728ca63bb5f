package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter numeric range object as the collector sends it, read from JSON.
 */
public class NumericRange {
    private String end;
    private String start;

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }
}
