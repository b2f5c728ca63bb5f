package com.pelvanix.model.core;

/**
 * A vlan, as part of the model.
 */
public class Vlan {
    private boolean defaultValue;
    private int end;
    private int start;

    /** A port's default (untagged) VLAN, or VLAN id 0, which the vCenter gives a portgroup that tags no VLAN. */
    public boolean isDefault() {
        return defaultValue || start == 0 && end == 0;
    }

    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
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

    /**
     * A VLAN range from start to end; a single VLAN has start equal to end.
     */
    public static Vlan create(int start, int end) {
        Vlan vlan = new Vlan();
        vlan.setStart(start);
        vlan.setEnd(end);
        return vlan;
    }

    /**
     * The same, for callers whose VLAN ends come as longs.
     */
    public static Vlan create(int start, long end) {
        return create(start, (int) end);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vlan)) {
            return false;
        }
        Vlan other = (Vlan) o;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }

    /**
     * The VLAN id as a decimal string (what a VLAN network's id and guid are made of, see
     * Layer2Utils.getVlanLayer2NetworkForId); a range is written "start-end".
     */
    @Override
    public String toString() {
        return start == end ? Integer.toString(start) : start + "-" + end;
    }
}
