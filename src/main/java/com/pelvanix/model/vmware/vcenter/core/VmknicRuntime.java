package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vmknic runtime as the programs store it in the config store.
 */
public class VmknicRuntime extends BaseDataEntity {
    private Set<PnicAssociation> pnicAssociations = new HashSet<>();

    public Set<PnicAssociation> getPnicAssociations() {
        return pnicAssociations;
    }

    public void setPnicAssociations(Set<PnicAssociation> pnicAssociations) {
        this.pnicAssociations = pnicAssociations;
    }

    public void addPnicAssociation(PnicAssociation value) {
        getPnicAssociations().add(value);
    }
}
