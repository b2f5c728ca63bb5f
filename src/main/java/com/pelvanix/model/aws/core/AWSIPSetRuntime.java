/*
 * Adds to the IP set runtime data the model keys of compute managers, two firewall info strings, a
 * relationship reference, a set of translated member references and a description. Every field is
 * independent and set directly; the two sets start empty, while the strings and the reference
 * start null.
 */
package com.pelvanix.model.aws.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSIPSetRuntime extends IPSetRuntime {
    /**
     * HashSet, so key order is lost, and duplicates depend on how ModelKey defines equality.
     */
    private Set<ModelKey> computeManagerMks = new HashSet<>();
    private String firewallInfo;
    private Reference goFwRelationshipEntity;
    private String indirectFirewallInfo;
    /**
     * LinkedHashSet keeps translated members in the order they were added.
     */
    private Set<Reference> translatedMembers = new LinkedHashSet<>();

    public Set<ModelKey> getComputeManagerMks() {
        return computeManagerMks;
    }

    public void setComputeManagerMks(Set<ModelKey> computeManagerMks) {
        this.computeManagerMks = computeManagerMks;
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

    /**
     * Declared after the accessors, but it is an ordinary field like the others and is null until
     * set.
     */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
