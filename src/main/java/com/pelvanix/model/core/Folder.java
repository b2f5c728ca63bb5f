package com.pelvanix.model.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A vCenter inventory folder and its members.
 */
public class Folder extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Folder.config";

    private Set<Reference> members = new HashSet<>();

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public void addMember(Reference value) {
        members.add(value);
    }
}
