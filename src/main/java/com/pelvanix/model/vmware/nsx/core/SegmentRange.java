package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.ScopeType;

/**
 * The canonical segment range as the programs store it in the config store.
 */
public class SegmentRange extends BaseDataEntity {
    private String begin;
    private Integer end;
    private boolean isUniversal;
    private ScopeType scopeType;
    private Integer start;
    private boolean universal;

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    /** A range scoped to several managers is a universal one. */
    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
        this.universal = scopeType == ScopeType.MULTI_MANAGER;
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
