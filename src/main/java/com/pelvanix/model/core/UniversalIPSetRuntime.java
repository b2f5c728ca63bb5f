/*
 * Holds the runtime state of a universal IP set on top of what IPSetRuntime carries: compute
 * manager model keys, a description, two firewall info strings, one relationship reference and a
 * set of translated member references. Every member is a plain getter or setter. The two sets
 * start empty as LinkedHashSet. Each setter stores the caller's object itself, so later changes
 * the caller makes to that set show through the getter.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: universal IP set runtime.
 */
public class UniversalIPSetRuntime extends IPSetRuntime {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UniversalIPSetRuntime.config";

    /**
     * Holds model keys directly rather than Reference objects, unlike translatedMembers. Kept in
     * insertion order, with duplicate keys dropped.
     */
    private Set<ModelKey> computeManagerMks = new LinkedHashSet<>();
    private String description;
    /**
     * Free-form string; nothing in this class parses it or checks it against indirectFirewallInfo.
     */
    private String firewallInfo;
    private Reference goFwRelationshipEntity;
    private String indirectFirewallInfo;
    /**
     * Replaced wholesale by setTranslatedMembers, and null is stored as given.
     */
    private Set<Reference> translatedMembers = new LinkedHashSet<>();

    public Set<ModelKey> getComputeManagerMks() {
        return computeManagerMks;
    }

    public void setComputeManagerMks(Set<ModelKey> computeManagerMks) {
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
