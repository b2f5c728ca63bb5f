package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A canonical vendor object of the config store: an NSX-T service group and the services that
 * are its members.
 */
public class NSServiceGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSServiceGroup.config";

    private Set<Reference> members = new LinkedHashSet<>();

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public void addMember(Reference member) {
        getMembers().add(member);
    }
}
