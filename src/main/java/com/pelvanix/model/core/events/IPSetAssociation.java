/*
 * Plain holder that ties one IP set reference to three reference sets: allAncestors,
 * srcIndirectRules and dstIndirectRules. Each set starts as an empty LinkedHashSet, so it keeps
 * insertion order and drops any entry that Reference equality counts as already present. The ipSet
 * field stays null until it is set. IPSetDefinitionMismatchEvent keeps these holders in a list.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A IP set association, as part of the model.
 */
public class IPSetAssociation {
    private Set<Reference> allAncestors = new LinkedHashSet<>();
    private Set<Reference> dstIndirectRules = new LinkedHashSet<>();
    private Reference ipSet;
    private Set<Reference> srcIndirectRules = new LinkedHashSet<>();

    public Set<Reference> getAllAncestors() {
        return allAncestors;
    }

    /**
     * Stores the given set itself rather than a copy, as the other set setters here do, so later
     * edits through either handle show in both; passing null makes the getter return null.
     */
    public void setAllAncestors(Set<Reference> allAncestors) {
        this.allAncestors = allAncestors;
    }

    public Set<Reference> getDstIndirectRules() {
        return dstIndirectRules;
    }

    public void setDstIndirectRules(Set<Reference> dstIndirectRules) {
        this.dstIndirectRules = dstIndirectRules;
    }

    public Reference getIpSet() {
        return ipSet;
    }

    public void setIpSet(Reference ipSet) {
        this.ipSet = ipSet;
    }

    public Set<Reference> getSrcIndirectRules() {
        return srcIndirectRules;
    }

    public void setSrcIndirectRules(Set<Reference> srcIndirectRules) {
        this.srcIndirectRules = srcIndirectRules;
    }
}
