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
}
