/*
 * Holds a security tag's configuration: a description, a system-resource flag, and the sets of its
 * ancestors and its direct security groups. The flag is false and the description null until set,
 * and the sets start empty and are handed out live.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: security tag.
 */
public class SecurityTag extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTag.config";
    /**
     * Primitive, so a tag never given a value reads as false.
     */
    private boolean systemResource;
    private String description;

    private Set<Reference> allAncestors = new LinkedHashSet<>();
    private Set<Reference> directSecurityGroups = new LinkedHashSet<>();

    public Set<Reference> getAllAncestors() {
        return allAncestors;
    }

    public void setAllAncestors(Set<Reference> allAncestors) {
        this.allAncestors = allAncestors;
    }

    public Set<Reference> getDirectSecurityGroups() {
        return directSecurityGroups;
    }

    public void setDirectSecurityGroups(Set<Reference> directSecurityGroups) {
        this.directSecurityGroups = directSecurityGroups;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSystemResource() {
        return systemResource;
    }

    public void setSystemResource(boolean systemResource) {
        this.systemResource = systemResource;
    }
}
