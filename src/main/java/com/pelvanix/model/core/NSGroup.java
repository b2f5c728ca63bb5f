/*
 * Extends SecurityGroup with a set of references to the security groups associated with this
 * group.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NS group, the security group of an NSX-T manager.
 */
public class NSGroup extends SecurityGroup {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSGroup.config";

    /**
     * Starts empty and insertion-ordered; the setter stores the given set itself, so later changes
     * to it show here.
     */
    private Set<Reference> associatedSecurityGroups = new LinkedHashSet<>();

    public Set<Reference> getAssociatedSecurityGroups() {
        return associatedSecurityGroups;
    }

    public void setAssociatedSecurityGroups(Set<Reference> associatedSecurityGroups) {
        this.associatedSecurityGroups = associatedSecurityGroups;
    }
}
