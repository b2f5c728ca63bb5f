/*
 * Holds a service group's member references and its scope type; members start as an empty
 * insertion-ordered set that addMember writes into.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: service group.
 */
public class ServiceGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceGroup.config";

    private Set<Reference> members = new LinkedHashSet<>();
    /**
     * Held as the enum here, while Service keeps its scope type as a string.
     */
    private ScopeType scopeType;

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public void addMember(Reference value) {
        getMembers().add(value);
    }
}
