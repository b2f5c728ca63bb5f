/*
 * Holds one security tag as a mutable bean on top of BaseDataEntity, with plain getters and
 * setters and no logic between them. Its references to ancestors and to direct security groups are
 * kept in HashSets. Both sets start empty, keep no order, and hold a Reference equal to one
 * already present only once.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical security tag as the programs store it in the config store.
 */
public class SecurityTag extends BaseDataEntity {
    /**
     * Equality here follows Reference's equals and hashCode. The getters return these live sets,
     * so adding through them changes the tag.
     */
    private Set<Reference> allAncestors = new HashSet<>();
    private String description;
    private Set<Reference> directSecurityGroups = new HashSet<>();
    /**
     * A primitive, so it reads false when never set, unlike the boxed flag on SecurityGroup.
     */
    private boolean isUniversal;
    private String objectId;
    private String objectTypeName;
    /**
     * A short holds -32768 to 32767. setRevision takes a short, so a caller holding an int or long
     * must cast it.
     */
    private short revision;
    private boolean systemResource;
    private Type type;

    public Set<Reference> getAllAncestors() {
        return allAncestors;
    }

    public void setAllAncestors(Set<Reference> allAncestors) {
        this.allAncestors = allAncestors;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<Reference> getDirectSecurityGroups() {
        return directSecurityGroups;
    }

    public void setDirectSecurityGroups(Set<Reference> directSecurityGroups) {
        this.directSecurityGroups = directSecurityGroups;
    }

    public boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }

    public short getRevision() {
        return revision;
    }

    public void setRevision(short revision) {
        this.revision = revision;
    }

    public boolean isSystemResource() {
        return systemResource;
    }

    public void setSystemResource(boolean systemResource) {
        this.systemResource = systemResource;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
