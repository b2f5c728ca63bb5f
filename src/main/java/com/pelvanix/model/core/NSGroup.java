package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NS group.
 */
public class NSGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSGroup.config";

    private Set<Reference> associatedSecurityGroups = new LinkedHashSet<>();
    private Set<Reference> members = new LinkedHashSet<>();

    public Set<Reference> getAssociatedSecurityGroups() {
        return associatedSecurityGroups;
    }

    public void setAssociatedSecurityGroups(Set<Reference> associatedSecurityGroups) {
        this.associatedSecurityGroups = associatedSecurityGroups;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public void addMember(Reference value) {
        getMembers().add(value);
    }
}
