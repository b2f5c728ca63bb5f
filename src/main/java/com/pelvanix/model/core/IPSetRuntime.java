/*
 * Holds an IP set's runtime values as plain fields with accessors and no logic between them.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The runtime of an IP set: its description, firewall info and the members it is translated to. The
 * runtimes of the IP sets of each kind of manager extend it.
 */
public class IPSetRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IPSetRuntime.config";

    /**
     * Compute managers are kept as ModelKey values, while translatedMembers holds Reference
     * values, and both sets start empty and insertion-ordered.
     */
    private Set<ModelKey> computeManagerMks = new LinkedHashSet<>();
    private String description;
    /**
     * The direct and indirect firewall info are stored as separate opaque strings, and nothing
     * here parses or combines them.
     */
    private String firewallInfo;
    /**
     * Has the same name and type as the field of IPCollectionRuntimeData, but this class does not
     * implement IPCollectionRuntime.
     */
    private Reference goFwRelationshipEntity;
    private String indirectFirewallInfo;
    private Set<Reference> translatedMembers = new LinkedHashSet<>();

    public Set<ModelKey> getComputeManagerMks() {
        return computeManagerMks;
    }

    public void setComputeManagerMks(Set<ModelKey> computeManagerMks) {
        // Stores the given set itself rather than a copy, so the caller and this runtime share it.
        // setTranslatedMembers does the same.
        this.computeManagerMks = computeManagerMks;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirewallInfo() {
        return firewallInfo;
    }

    public void setFirewallInfo(String firewallInfo) {
        this.firewallInfo = firewallInfo;
    }

    public Reference getGoFwRelationshipEntity() {
        return goFwRelationshipEntity;
    }

    public void setGoFwRelationshipEntity(Reference goFwRelationshipEntity) {
        this.goFwRelationshipEntity = goFwRelationshipEntity;
    }

    public String getIndirectFirewallInfo() {
        return indirectFirewallInfo;
    }

    public void setIndirectFirewallInfo(String indirectFirewallInfo) {
        this.indirectFirewallInfo = indirectFirewallInfo;
    }

    public Set<Reference> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(Set<Reference> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }
}
