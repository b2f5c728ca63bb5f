package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Range;

/**
 * The canonical segment range as the programs store it in the config store.
 */
public class SegmentRange extends Range {
    private String begin;
    private boolean isUniversal;
    private String scopeType;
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

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }
}
