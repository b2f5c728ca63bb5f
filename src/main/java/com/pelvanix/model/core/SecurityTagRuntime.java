/*
 * Holds a security tag's run-time membership: a set of members and a list of translated members.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entity: security tag runtime.
 */
public class SecurityTagRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTagRuntime.config";

    private Set<Reference> members = new LinkedHashSet<>();
    /**
     * A List, unlike members: repeated adds keep every copy, in the order they were added.
     */
    private List<Reference> translatedMembers = new ArrayList<>();

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public List<Reference> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(List<Reference> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }

    /**
     * Appends to the list last passed to setTranslatedMembers, with no check for a reference
     * already there.
     */
    public void addTranslatedMember(Reference value) {
        getTranslatedMembers().add(value);
    }
}
