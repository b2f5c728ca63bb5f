/*
 * Stores an org as two sets of references, to its SDDC groups and to its SDDCs; both start empty,
 * and each setter keeps the set it is given, so the getter returns null after a null is set.
 */
package com.pelvanix.model.vmware.vmc.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical org as the programs store it in the config store.
 */
public class Org extends BaseDataEntity {
    private Set<Reference> sddcGroups = new HashSet<>();
    private Set<Reference> sddcs = new HashSet<>();

    public Set<Reference> getSddcGroups() {
        return sddcGroups;
    }

    public void setSddcGroups(Set<Reference> sddcGroups) {
        this.sddcGroups = sddcGroups;
    }

    public Set<Reference> getSddcs() {
        return sddcs;
    }

    public void setSddcs(Set<Reference> sddcs) {
        this.sddcs = sddcs;
    }
}
