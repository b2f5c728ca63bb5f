package com.pelvanix.model.vmware.firewall.policymanager;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy manager firewall config data as the programs store it in the config store.
 */
public class PolicyManagerFirewallConfigData extends BaseDataEntity {
    private String firewallType;
    private Set<RuleSet> ruleSets = new HashSet<>();
    private PolicyManagerSddcType sddcType;

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public Set<RuleSet> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(Set<RuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }
}
