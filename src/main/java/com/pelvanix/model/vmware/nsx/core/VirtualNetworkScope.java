/*
 * Holds a virtual network scope's control plane mode, scope type and count of virtual networks,
 * plus the set of member references that addMember adds to.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical virtual network scope as the programs store it in the config store.
 */
public class VirtualNetworkScope extends BaseDataEntity {
    private ControlPlaneMode controlPlaneMode;
    /**
     * Starts as an empty HashSet so addMember works on a fresh object; whether two references
     * count as duplicates depends on Reference's equals and hashCode.
     */
    private Set<Reference> members = new HashSet<>();
    /**
     * Boxed, so it stays null when no count was given.
     */
    private Integer virtualNetworkCount;
    private ScopeType scopeType;

    public ControlPlaneMode getControlPlaneMode() {
        return controlPlaneMode;
    }

    public void setControlPlaneMode(ControlPlaneMode controlPlaneMode) {
        this.controlPlaneMode = controlPlaneMode;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public Integer getVirtualNetworkCount() {
        return virtualNetworkCount;
    }

    public void setVirtualNetworkCount(Integer virtualNetworkCount) {
        this.virtualNetworkCount = virtualNetworkCount;
    }

    /**
     * Goes through getMembers, so it adds to whatever set setMembers last stored; after
     * setMembers(null) this call throws NullPointerException.
     */
    public void addMember(Reference value) {
        getMembers().add(value);
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
