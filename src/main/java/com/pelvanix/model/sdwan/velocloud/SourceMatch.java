/*
 * Holds the source criterion of a policy match: an address filter, an any flag and an operating
 * system value.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.OS;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class SourceMatch {
    private MatchFilter filter;
    private boolean isAny;
    /**
     * An enum from SDWanPolicyEnums; null when unset.
     */
    private OS os;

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

    public OS getOs() {
        return os;
    }

    public void setOs(OS os) {
        this.os = os;
    }
}
