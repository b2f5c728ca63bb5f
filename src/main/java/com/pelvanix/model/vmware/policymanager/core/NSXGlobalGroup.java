package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx global group as the programs store it in the config store.
 */
public class NSXGlobalGroup extends BaseDataEntity {
    private Set<Reference> sitePolicyGroups = new HashSet<>();

    public Set<Reference> getSitePolicyGroups() {
        return sitePolicyGroups;
    }

    public void setSitePolicyGroups(Set<Reference> sitePolicyGroups) {
        this.sitePolicyGroups = sitePolicyGroups;
    }

    public void addSitePolicyGroup(Reference value) {
        getSitePolicyGroups().add(value);
    }
}
