package com.pelvanix.model.core;

/**
 * A vlan, as part of the model.
 */
public class Vlan {
    private boolean defaultValue;
    private long end;
    private int start;


    public boolean isDefault() {
        return defaultValue;
    }

    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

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
