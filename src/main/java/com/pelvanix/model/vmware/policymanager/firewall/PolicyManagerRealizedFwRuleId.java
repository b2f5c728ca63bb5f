/*
 * Links a realized firewall rule id to a rule: firewallRule and associatedRealizedFwRule are
 * references, while the realized id and the enforcement point address are plain strings kept as
 * given, each null until set.
 */
package com.pelvanix.model.vmware.policymanager.firewall;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical policy manager realized fw rule id as the programs store it in the config store.
 */
public class PolicyManagerRealizedFwRuleId extends BaseDataEntity {
    private Reference associatedRealizedFwRule;
    /**
     * Held as a string, not an IpAddress, so no parsing or format check happens here.
     */
    private String enforcementPointIp;
    private Reference firewallRule;
    /**
     * PolicyManagerGuidCreator.createRealizedFwRuleIdAssocEntityGuid builds a guid from a manager
     * id and a realized rule id, e.g. "m1" and "1010" give "RealizedFwRuleId|m1|1010".
     */
    private String realizedFirewallRuleId;

    public Reference getAssociatedRealizedFwRule() {
        return associatedRealizedFwRule;
    }

    public void setAssociatedRealizedFwRule(Reference associatedRealizedFwRule) {
        this.associatedRealizedFwRule = associatedRealizedFwRule;
    }

    public String getEnforcementPointIp() {
        return enforcementPointIp;
    }

    public void setEnforcementPointIp(String enforcementPointIp) {
        this.enforcementPointIp = enforcementPointIp;
    }

    public Reference getFirewallRule() {
        return firewallRule;
    }

    public void setFirewallRule(Reference firewallRule) {
        this.firewallRule = firewallRule;
    }

    public String getRealizedFirewallRuleId() {
        return realizedFirewallRuleId;
    }

    public void setRealizedFirewallRuleId(String realizedFirewallRuleId) {
        this.realizedFirewallRuleId = realizedFirewallRuleId;
    }
}
