package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

public class VnicRuntime extends BaseDataEntity {
    private Reference goTransEntity;
    private Set<PnicAssociationType> pnicAssociations = new HashSet<>();

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }

    public Set<PnicAssociationType> getPnicAssociations() {
        return pnicAssociations;
    }

    public void setPnicAssociations(Set<PnicAssociationType> pnicAssociations) {
        this.pnicAssociations = pnicAssociations;
    }

    public boolean removePnicAssociation(PnicAssociationType value) {
        return pnicAssociations.remove(value);
    }
}
