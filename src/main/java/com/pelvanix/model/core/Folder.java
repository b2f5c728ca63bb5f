/*
 * Models a folder entity with a parent reference and an insertion-ordered set of member
 * references.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: folder.
 */
public class Folder extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Folder.config";

    private Set<Reference> members = new LinkedHashSet<>();
    private Reference parent;

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public Reference getParent() {
        return parent;
    }

    public void setParent(Reference parent) {
        this.parent = parent;
    }

    public void addMember(Reference value) {
        // Adds through the getter to the live set, so a reference already present is not added
        // twice; add's boolean result is discarded.
        getMembers().add(value);
    }
}
