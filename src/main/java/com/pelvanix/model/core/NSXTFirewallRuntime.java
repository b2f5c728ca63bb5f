/*
 * Holds an NSX-T firewall's runtime state: references to entities excluded from the firewall, and
 * per-version runtime infos.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXT firewall runtime.
 */
public class NSXTFirewallRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFirewallRuntime.config";

    /**
     * Both sets start empty and keep insertion order; the setters store the given sets themselves
     * rather than copying them, so the entity shares them with the caller.
     */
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
}
