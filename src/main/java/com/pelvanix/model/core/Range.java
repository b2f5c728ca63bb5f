package com.pelvanix.model.core;

/**
 * A range of numbers, both ends included (e.g. a range of segment ids).
 */
public class Range extends BaseDataEntity {
    private Integer start;
    private Integer end;

    public Range() {
    }

    public Range(Integer start, Integer end) {
        this.start = start;
        this.end = end;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    /** @return whether the other range lies wholly inside this one */
    public boolean encloses(Range other) {
        return start <= other.getStart() && other.getEnd() <= end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
