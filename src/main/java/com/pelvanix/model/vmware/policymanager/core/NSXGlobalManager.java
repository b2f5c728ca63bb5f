/*
 * Models a global manager in a federation, on top of what BaseManager keeps: its federation id,
 * its status, and the sites and policy managers it links to.
 */
package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx global manager as the programs store it in the config store.
 */
public class NSXGlobalManager extends BaseManager {
    private String federationId;
    private Set<Reference> policyManagers = new HashSet<>();
    private Set<Reference> sites = new HashSet<>();
    private String status;

    public String getFederationId() {
        return federationId;
    }

    public void setFederationId(String federationId) {
        this.federationId = federationId;
    }

    public Set<Reference> getPolicyManagers() {
        return policyManagers;
    }

    public void setPolicyManagers(Set<Reference> policyManagers) {
        this.policyManagers = policyManagers;
    }

    public Set<Reference> getSites() {
        return sites;
    }

    public void setSites(Set<Reference> sites) {
        this.sites = sites;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * addSite and addPolicyManager both go through the getter, so each adds to the current set,
     * ignores a reference already present, and throws NullPointerException after a setter stored
     * null.
     */
    public void addSite(Reference value) {
        getSites().add(value);
    }

    public void addPolicyManager(Reference value) {
        getPolicyManagers().add(value);
    }
}
