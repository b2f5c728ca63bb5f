package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Range;
import com.pelvanix.model.core.ScopeType;

/**
 * The canonical segment range as the programs store it in the config store.
 */
public class SegmentRange extends Range {
    private String begin;
    private boolean isUniversal;
    private ScopeType scopeType;
    private boolean universal;

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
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

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }
}
