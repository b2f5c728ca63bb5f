package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of managers (e.g. NSX managers), with the role of each manager in the group.
 */
public class ManagerGroup extends BaseDataEntity {
    private Set<ManagerRoleInfo> managerRoleInfos = new LinkedHashSet<>();

    public Set<ManagerRoleInfo> getManagerRoleInfos() {
        return managerRoleInfos;
    }

    public void setManagerRoleInfos(Set<ManagerRoleInfo> managerRoleInfos) {
        this.managerRoleInfos = managerRoleInfos;
    }
}
