package com.pelvanix.model.core;

/**
 * A ip address range, as part of the model.
 */
public class IpAddressRange {
    private int end;
    private String ipRangeString;
    private int start;

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getIpRangeString() {
        return ipRangeString;
    }

    public void setIpRangeString(String ipRangeString) {
        this.ipRangeString = ipRangeString;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** Two ranges are equal when they span the same addresses. */
    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddressRange && ((IpAddressRange) o).start == start && ((IpAddressRange) o).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }
}
