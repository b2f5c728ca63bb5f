package com.pelvanix.model.core;

/**
 * A VLAN or range of VLANs, from start to end (cross-part: as the switch helpers fill it); default
 * marks the port's untagged VLAN.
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

    /**
     * @return the VLAN range from start to end
     */
    public static Vlan create(int start, long end) {
        Vlan vlan = new Vlan();
        vlan.setStart(start);
        vlan.setEnd(end);
        return vlan;
    }
}
