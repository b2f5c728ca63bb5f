package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: firewall runtime.
 */
public class FirewallRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FirewallRuntime.config";

    private Set<Reference> firewallExclusions = new LinkedHashSet<>();
    private Set<FirewallVersionRuntimeInfo> versionRuntimeInfos = new LinkedHashSet<>();

    public Set<Reference> getFirewallExclusions() {
        return firewallExclusions;
    }

    public void setFirewallExclusions(Set<Reference> firewallExclusions) {
        this.firewallExclusions = firewallExclusions;
    }

    public Set<FirewallVersionRuntimeInfo> getVersionRuntimeInfos() {
        return versionRuntimeInfos;
    }

    public void setVersionRuntimeInfos(Set<FirewallVersionRuntimeInfo> versionRuntimeInfos) {
        this.versionRuntimeInfos = versionRuntimeInfos;
    }

    /**
     * @return the version info of the element (the firewall itself, a cluster or a host), the
     *         latest one when several are recorded, or null when the element has none
     */
    public FirewallVersionRuntimeInfo getFirewallVersionInfoFor(ModelKey elementMk) {
        FirewallVersionRuntimeInfo found = null;
        for (FirewallVersionRuntimeInfo info : getVersionRuntimeInfos()) {
            if (info.getElement() == null || !elementMk.equals(info.getElement().getModelKey())) {
                continue;
            }
            if (found == null || (info.isLatest() && !found.isLatest())
                    || (info.isLatest() == found.isLatest() && info.getVersion() > found.getVersion())) {
                found = info;
            }
        }
        return found;
    }

    /**
     * @return the highest version published to elements of the given types, or -1 when none of
     *         them has a published (non-zero) version
     */
    public long getMaxPublishedVersion(Set<ObjectType> elementTypes) {
        long max = -1;
        for (FirewallVersionRuntimeInfo info : getVersionRuntimeInfos()) {
            if (info.getElement() == null || info.getElement().getModelKey() == null || info.getVersion() <= 0) {
                continue;
            }
            for (ObjectType type : elementTypes) {
                if (info.getElement().getModelKey().getObjectType() == type.getNumber()) {
                    max = Math.max(max, info.getVersion());
                }
            }
        }
        return max;
    }
}
