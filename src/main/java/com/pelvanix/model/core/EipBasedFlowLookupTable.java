package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A eip based flow lookup table, as part of the model.
 */
public class EipBasedFlowLookupTable {
    private Set<LookupEntry> lookupEntries = new LinkedHashSet<>();

    public Set<LookupEntry> getLookupEntries() {
        return lookupEntries;
    }

    public void setLookupEntries(Set<LookupEntry> lookupEntries) {
        this.lookupEntries = lookupEntries;
    }
}
