/*
 * Models a segment defined at the global manager: its global VNI and the site policy segments it
 * links to.
 */
package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx global segment as the programs store it in the config store.
 */
public class NSXGlobalSegment extends BaseDataEntity {
    /**
     * A boxed Long that is null until set, so readers must check before unboxing.
     */
    private Long globalVni;
    private Set<Reference> sitePolicySegments = new HashSet<>();

    public Long getGlobalVni() {
        return globalVni;
    }

    public void setGlobalVni(Long globalVni) {
        this.globalVni = globalVni;
    }

    public Set<Reference> getSitePolicySegments() {
        return sitePolicySegments;
    }

    public void setSitePolicySegments(Set<Reference> sitePolicySegments) {
        this.sitePolicySegments = sitePolicySegments;
    }

    /**
     * Adds to the current set through the getter, and the set ignores duplicates.
     */
    public void addSitePolicySegment(Reference value) {
        getSitePolicySegments().add(value);
    }
}
