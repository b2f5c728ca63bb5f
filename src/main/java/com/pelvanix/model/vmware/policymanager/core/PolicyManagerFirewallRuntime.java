package com.pelvanix.model.vmware.policymanager.core;

import java.util.Set;
import com.pelvanix.model.core.FirewallVersionRuntimeInfo;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical policy manager firewall runtime as the programs store it in the config store.
 */
public class PolicyManagerFirewallRuntime extends BaseDataEntity {
    private Set<FirewallVersionRuntimeInfo> versionRuntimeInfos = new java.util.LinkedHashSet<>();

    public Set<FirewallVersionRuntimeInfo> getVersionRuntimeInfos() {
        return versionRuntimeInfos;
    }

    public void setVersionRuntimeInfos(Set<FirewallVersionRuntimeInfo> versionRuntimeInfos) {
        this.versionRuntimeInfos = versionRuntimeInfos;
    }
}
