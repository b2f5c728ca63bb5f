package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXGlobalGroup extends BaseDataEntity {
    private String sitePolicyGroups;

    public String getSitePolicyGroups() {
        return sitePolicyGroups;
    }

    public void setSitePolicyGroups(String sitePolicyGroups) {
        this.sitePolicyGroups = sitePolicyGroups;
    }
}
