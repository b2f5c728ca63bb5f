/*
 * Holds a vCenter folder as read from JSON: childEntity keeps its children as managed object
 * references in JSON order, while members holds Reference values that addMember adds one at a
 * time.
 */
package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The vCenter folder object as the collector sends it, read from JSON.
 */
public class Folder extends ManagedEntity {
    private List<ManagedObjectReference> childEntity = new ArrayList<>();
    private Set<Reference> members = new HashSet<>();

    public List<ManagedObjectReference> getChildEntity() {
        return childEntity;
    }

    public void setChildEntity(List<ManagedObjectReference> childEntity) {
        this.childEntity = childEntity;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    /**
     * Adds through the getter, so it writes into whichever set was last given to setMembers.
     */
    public void addMember(Reference value) {
        getMembers().add(value);
    }
}
