package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX segment range object as the collector sends it, read from JSON.
 */
public class SegmentRange {
    private Integer begin;
    private Integer end;
    private Boolean isUniversal;

    public Integer getBegin() {
        return begin;
    }

    public void setBegin(Integer begin) {
        this.begin = begin;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }
}
