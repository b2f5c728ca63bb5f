package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXGlobalFirewallRule extends BaseDataEntity {
    private String firewallType;
    private String sectionName;
    private String sitePolicyFwRules;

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

    public String getSitePolicyFwRules() {
        return sitePolicyFwRules;
    }

    public void setSitePolicyFwRules(String sitePolicyFwRules) {
        this.sitePolicyFwRules = sitePolicyFwRules;
    }
}
