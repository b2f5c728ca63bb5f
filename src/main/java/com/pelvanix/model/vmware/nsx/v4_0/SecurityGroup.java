/*
 * Holds one security group as a mutable bean on top of BaseDataEntity, filled through its setters
 * and read through its getters, with no logic between them. The two member lists start as empty
 * ArrayLists, so a group that never receives them reads as empty rather than null. The other
 * object fields stay null until they are set, and revision reads 0.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical security group as the programs store it in the config store.
 */
public class SecurityGroup extends BaseDataEntity {
    private String clientHandle;
    private String description;
    private DynamicMemberDefinition dynamicMemberDefinition;
    /**
     * Each getter returns the stored list itself, so adding to getExcludeMember() or getMember()
     * changes this group. Each setter keeps the list it is given, null included, and that list
     * replaces the empty default.
     */
    private java.util.List<Member> excludeMember = new java.util.ArrayList<>();
    /**
     * Kept as text rather than as a boolean, so whatever value is set is held unchanged.
     */
    private String inheritanceAllowed;
    /**
     * Boxed, so null means no value was given, which is distinct from false.
     */
    private Boolean isUniversal;
    private List<Member> member = new ArrayList<>();
    private String objectId;
    private String objectTypeName;
    /**
     * A primitive, so it reads 0 until setRevision is called and can never be null.
     */
    private long revision;
    private Scope scope;
    private Type type;

    public String getClientHandle() {
        return clientHandle;
    }

    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DynamicMemberDefinition getDynamicMemberDefinition() {
        return dynamicMemberDefinition;
    }

    public void setDynamicMemberDefinition(DynamicMemberDefinition dynamicMemberDefinition) {
        this.dynamicMemberDefinition = dynamicMemberDefinition;
    }

    public java.util.List<Member> getExcludeMember() {
        return excludeMember;
    }

    public void setExcludeMember(java.util.List<Member> excludeMember) {
        this.excludeMember = excludeMember;
    }

    public String getInheritanceAllowed() {
        return inheritanceAllowed;
    }

    public void setInheritanceAllowed(String inheritanceAllowed) {
        this.inheritanceAllowed = inheritanceAllowed;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public List<Member> getMember() {
        return member;
    }

    public void setMember(List<Member> member) {
        this.member = member;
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

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
