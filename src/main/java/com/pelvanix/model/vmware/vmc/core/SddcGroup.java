package com.pelvanix.model.vmware.vmc.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical sddc group as the programs store it in the config store.
 */
public class SddcGroup extends BaseDataEntity {
    private Set<Reference> l3Connectors = new HashSet<>();

    public Set<Reference> getL3Connectors() {
        return l3Connectors;
    }

    public void setL3Connectors(Set<Reference> l3Connectors) {
        this.l3Connectors = l3Connectors;
    }
}
