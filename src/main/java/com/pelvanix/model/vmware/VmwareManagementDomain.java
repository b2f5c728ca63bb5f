package com.pelvanix.model.vmware;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vmware management domain as the programs store it in the config store.
 */
public class VmwareManagementDomain extends BaseDataEntity {
    private Set<Reference> managers = new HashSet<>();

    public Set<Reference> getManagers() {
        return managers;
    }

    public void setManagers(Set<Reference> managers) {
        this.managers = managers;
    }

    public void addManager(Reference value) {
        getManagers().add(value);
    }
}
