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
    /** The state of a version the manager has published to an element. */
    private static final String PUBLISHED_STATE = "published";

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

    /** @return the version status of the element (firewall, cluster or host) of the key; null when there is none */
    public FirewallVersionRuntimeInfo getFirewallVersionInfoFor(com.pelvanix.model.core.system.ModelKey modelKey) {
        for (FirewallVersionRuntimeInfo info : getVersionRuntimeInfos()) {
            if (info.getElement() != null && modelKey != null && modelKey.equals(info.getElement().getModelKey())) {
                return info;
            }
        }
        return null;
    }

    /** @return the version statuses of the elements of the object type (e.g. the clusters) */
    public java.util.List<FirewallVersionRuntimeInfo> getFirewallVersionInfoForObjectType(
            com.pelvanix.model.protobufs.ObjectType objectType) {
        java.util.List<FirewallVersionRuntimeInfo> infos = new java.util.ArrayList<>();
        for (FirewallVersionRuntimeInfo info : getVersionRuntimeInfos()) {
            if (info.getElement() != null && info.getElement().getModelKey() != null
                    && info.getElement().getModelKey().getObjectType() == objectType.getNumber()) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * @return the highest version published (state "published") to an element of one of the object
     *         types; -1 when none is published
     */
    public long getMaxPublishedVersion(Set<com.pelvanix.model.protobufs.ObjectType> objectTypes) {
        long max = -1;
        for (com.pelvanix.model.protobufs.ObjectType objectType : objectTypes) {
            for (FirewallVersionRuntimeInfo info : getFirewallVersionInfoForObjectType(objectType)) {
                if (PUBLISHED_STATE.equalsIgnoreCase(info.getState())) {
                    max = Math.max(max, info.getVersion());
                }
            }
        }
        return max;
    }
}
