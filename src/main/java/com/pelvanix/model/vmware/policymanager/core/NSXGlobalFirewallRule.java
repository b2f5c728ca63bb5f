/*
 * Models a firewall rule defined at the global manager: its firewall type and section name, and
 * links to the site policy firewall rules it maps to.
 */
package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx global firewall rule as the programs store it in the config store.
 */
public class NSXGlobalFirewallRule extends BaseDataEntity {
    private String firewallType;
    private String sectionName;
    private Set<Reference> sitePolicyFwRules = new HashSet<>();

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public Set<Reference> getSitePolicyFwRules() {
        return sitePolicyFwRules;
    }

    public void setSitePolicyFwRules(Set<Reference> sitePolicyFwRules) {
        this.sitePolicyFwRules = sitePolicyFwRules;
    }

    /**
     * Adds through the getter, so it writes into whichever set is current. The set drops a
     * duplicate reference, and the call throws NullPointerException if setSitePolicyFwRules was
     * given null.
     */
    public void addSitePolicyFwRule(Reference value) {
        getSitePolicyFwRules().add(value);
    }
}
