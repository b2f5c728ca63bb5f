/*
 * Records an edge cluster's deployment type and member node type as strings and its member nodes
 * as a set of References.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxt edge cluster as the programs store it in the config store.
 */
public class NSXTEdgeCluster extends BaseDataEntity {
    private String deploymentType;
    private String memberNodeType;
    /**
     * Starts empty and is returned live by getMembers, so callers add members through the getter;
     * setMembers swaps in the caller's set itself.
     */
    private Set<Reference> members = new HashSet<>();

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getMemberNodeType() {
        return memberNodeType;
    }

    public void setMemberNodeType(String memberNodeType) {
        this.memberNodeType = memberNodeType;
    }
}
