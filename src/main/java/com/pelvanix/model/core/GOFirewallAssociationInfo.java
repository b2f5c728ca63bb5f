/*
 * Holds two insertion-ordered sets of rule references, dstRules and srcRules; both start empty,
 * and the getters return the live sets for callers to fill.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A GO firewall association info, as part of the model.
 */
public class GOFirewallAssociationInfo {
    private Set<Reference> dstRules = new LinkedHashSet<>();
    private Set<Reference> srcRules = new LinkedHashSet<>();

    public Set<Reference> getDstRules() {
        return dstRules;
    }

    public void setDstRules(Set<Reference> dstRules) {
        this.dstRules = dstRules;
    }

    public Set<Reference> getSrcRules() {
        return srcRules;
    }

    public void setSrcRules(Set<Reference> srcRules) {
        this.srcRules = srcRules;
    }
}
