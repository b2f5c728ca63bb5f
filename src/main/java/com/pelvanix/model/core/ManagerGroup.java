package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A manager group, as part of the model.
 */
public class ManagerGroup {
    private Set<Reference> managerRoleInfos = new LinkedHashSet<>();

    public Set<Reference> getManagerRoleInfos() {
        return managerRoleInfos;
    }

    public void setManagerRoleInfos(Set<Reference> managerRoleInfos) {
        this.managerRoleInfos = managerRoleInfos;
    }
}
