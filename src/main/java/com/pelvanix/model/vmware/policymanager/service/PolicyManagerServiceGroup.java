package com.pelvanix.model.vmware.policymanager.service;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy manager service group as the programs store it in the config store.
 */
public class PolicyManagerServiceGroup extends BaseDataEntity {
    private Set<Reference> members = new HashSet<>();

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }
}
