/*
 * Models one policy group as stored: its member and child group references, the entities it was
 * realized as, a link to a global security group, and its identity fields (display name, id, scope
 * type, SDDC type and system-owned flag). The nested FieldsEnum maps a diff path back to a
 * property and names only realizedEntities. Getters return the reference sets themselves, not
 * copies.
 */
package com.pelvanix.model.vmware.policymanager;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy groups as the programs store it in the config store.
 */
public class PolicyGroups extends BaseDataEntity {
    /**
     * allChildGroups, members and realizedEntities start as empty HashSets, so Reference equality
     * decides what counts as a duplicate.
     */
    private Set<Reference> allChildGroups = new HashSet<>();
    private Set<Reference> members = new HashSet<>();
    /**
     * A single link to a global security group; it stays null until a setter stores one.
     */
    private Reference nsxGlobalSecurityGroup;
    private Set<Reference> realizedEntities = new HashSet<>();
    private PolicyManagerSddcType sddcType;
    private String displayName;
    /**
     * id and displayName are held here apart from any identity kept by BaseDataEntity; nothing in
     * this class ties the two together.
     */
    private String id;
    private ScopeType scopeType;
    /**
     * Boolean rather than boolean, so there are three states: true, false, and null for unset.
     */
    private Boolean systemOwned;

    public Set<Reference> getAllChildGroups() {
        return allChildGroups;
    }

    public void setAllChildGroups(Set<Reference> allChildGroups) {
        this.allChildGroups = allChildGroups;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public Reference getNsxGlobalSecurityGroup() {
        return nsxGlobalSecurityGroup;
    }

    public void setNsxGlobalSecurityGroup(Reference nsxGlobalSecurityGroup) {
        this.nsxGlobalSecurityGroup = nsxGlobalSecurityGroup;
    }

    public Set<Reference> getRealizedEntities() {
        return realizedEntities;
    }

    public void setRealizedEntities(Set<Reference> realizedEntities) {
        this.realizedEntities = realizedEntities;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        /**
         * Matches the field realizedEntities, so a diff that changes that set can be traced to
         * this constant through getFieldName.
         */
        REALIZEDENTITIES("realizedEntities");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public Boolean getSystemOwned() {
        return systemOwned;
    }

    public void setSystemOwned(Boolean systemOwned) {
        this.systemOwned = systemOwned;
    }
}
