package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical policy manager firewall runtime as the programs store it in the config store.
 */
public class PolicyManagerFirewallRuntime extends BaseDataEntity {
    private String versionRuntimeInfos;

    public String getVersionRuntimeInfos() {
        return versionRuntimeInfos;
    }

    public void setVersionRuntimeInfos(String versionRuntimeInfos) {
        this.versionRuntimeInfos = versionRuntimeInfos;
    }
}
