package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical segment range as the programs store it in the config store.
 */
public class SegmentRange extends BaseDataEntity {
    private String begin;
    private String end;
    private boolean isUniversal;
    private String scopeType;
    private Integer start;
    private boolean universal;

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }
}
