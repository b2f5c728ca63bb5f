/*
 * Holds a security group's configuration: its direct and excluded members, its parents,
 * precomputed sets of ancestors, child groups, IP sets and security tags, and a scope type. Every
 * collection starts as an empty LinkedHashSet, so it keeps insertion order and drops repeats.
 * Getters hand out the live sets and setters store the given set itself, so a change made through
 * either is seen by every holder of that set.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: security group.
 */
public class SecurityGroup extends BaseDataEntity {
    /**
     * Built from the class's full name plus a ".config" suffix.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityGroup.config";

    private Set<Reference> allAncestors = new LinkedHashSet<>();
    private Set<Reference> allChildGroups = new LinkedHashSet<>();
    private Set<Reference> allIPSets = new LinkedHashSet<>();
    private Set<Reference> allSecurityTags = new LinkedHashSet<>();
    /**
     * Nothing here keeps this set apart from members, so one reference can sit in both.
     */
    private Set<Reference> excludeMembers = new LinkedHashSet<>();
    private Set<Reference> members = new LinkedHashSet<>();
    private Set<Reference> parents = new LinkedHashSet<>();
    private ScopeType scopeType;

    public Set<Reference> getAllAncestors() {
        return allAncestors;
    }

    public void setAllAncestors(Set<Reference> allAncestors) {
        this.allAncestors = allAncestors;
    }

    public Set<Reference> getAllChildGroups() {
        return allChildGroups;
    }

    public void setAllChildGroups(Set<Reference> allChildGroups) {
        this.allChildGroups = allChildGroups;
    }

    public Set<Reference> getAllIPSets() {
        return allIPSets;
    }

    public void setAllIPSets(Set<Reference> allIPSets) {
        this.allIPSets = allIPSets;
    }

    public Set<Reference> getAllSecurityTags() {
        return allSecurityTags;
    }

    public void setAllSecurityTags(Set<Reference> allSecurityTags) {
        this.allSecurityTags = allSecurityTags;
    }

    public Set<Reference> getExcludeMembers() {
        return excludeMembers;
    }

    public void setExcludeMembers(Set<Reference> excludeMembers) {
        this.excludeMembers = excludeMembers;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public Set<Reference> getParents() {
        return parents;
    }

    public void setParents(Set<Reference> parents) {
        this.parents = parents;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    /**
     * Adds through the getter, so it writes into whatever set was last passed to
     * setExcludeMembers, and throws NullPointerException if that set was null; addMember works the
     * same way.
     */
    public void addExcludeMember(Reference value) {
        getExcludeMembers().add(value);
    }

    public void addMember(Reference value) {
        getMembers().add(value);
    }
}
