/*
 * Holds an SDDC group's stored state: its deployment type, provider and connectivity state as enum
 * values, the owning org's id and name as text, and references to its L3 connectors. Fields are
 * read and written directly through getters and setters, with no checks.
 */
package com.pelvanix.model.vmware.vmc.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical sddc group as the programs store it in the config store.
 */
public class SddcGroup extends BaseDataEntity {
    private VMCDeploymentType deploymentType;
    private String orgId;
    private String orgName;
    private VMCProviderType providerType;
    /**
     * Null until set, so a group whose state was never reported is distinct from one in state
     * UNKNOWN.
     */
    private VMCSDDCGroupConnectivityState state;
    /**
     * Starts empty; setL3Connectors keeps the set it is given rather than a copy.
     */
    private Set<Reference> l3Connectors = new HashSet<>();

    public Set<Reference> getL3Connectors() {
        return l3Connectors;
    }

    public void setL3Connectors(Set<Reference> l3Connectors) {
        this.l3Connectors = l3Connectors;
    }

    public VMCDeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(VMCDeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public VMCProviderType getProviderType() {
        return providerType;
    }

    public void setProviderType(VMCProviderType providerType) {
        this.providerType = providerType;
    }

    public VMCSDDCGroupConnectivityState getState() {
        return state;
    }

    public void setState(VMCSDDCGroupConnectivityState state) {
        this.state = state;
    }
}
