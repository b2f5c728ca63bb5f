package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class SourceMatch {
    private MatchFilter filter;
    private boolean isAny;

    public MatchFilter getFilter() {
        return filter;
    }

    public void setFilter(MatchFilter filter) {
        this.filter = filter;
    }

    public boolean isIsAny() {
        return isAny;
    }

    public void setIsAny(boolean isAny) {
        this.isAny = isAny;
    }
}
