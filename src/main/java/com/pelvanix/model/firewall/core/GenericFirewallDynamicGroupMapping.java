/*
 * Holds one mapping of a dynamic group: an anyScope string, a set of member references and an
 * ordered list of scope references.
 */
package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallDynamicGroupMapping extends BaseDataEntity {
    private String anyScope;
    private Set<Reference> members = new HashSet<>();
    private List<Reference> scopes = new ArrayList<>();

    public String getAnyScope() {
        return anyScope;
    }

    public void setAnyScope(String anyScope) {
        this.anyScope = anyScope;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public List<Reference> getScopes() {
        return scopes;
    }

    public void setScopes(List<Reference> scopes) {
        this.scopes = scopes;
    }

    /**
     * Appends to the scopes list. When setScopes has stored null, it first creates a new list, so
     * adding never fails on a null list. Duplicates are kept, since scopes is a List.
     */
    public void addScope(Reference value) {
        if (scopes == null) {
            scopes = new ArrayList<>();
        }
        scopes.add(value);
    }
}
