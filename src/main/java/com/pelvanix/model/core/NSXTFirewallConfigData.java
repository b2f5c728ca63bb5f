package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import java.util.LinkedHashSet;

/**
 * Entity: NSXT firewall config data, a firewall config data (its rules, rule sets and exclusions
 * kept in order) with the NSX-T firewall's status and rule count.
 */
public class NSXTFirewallConfigData extends FirewallConfigData {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFirewallConfigData.config";

    private String dfwFirewallStatus;
    private int ruleCount;

    public NSXTFirewallConfigData() {
        setFirewallExclusions(new LinkedHashSet<>());
        setIpCollections(new LinkedHashSet<>());
        setRawServices(new LinkedHashSet<>());
        setRuleSets(new LinkedHashSet<>());
    }

    public String getDfwFirewallStatus() {
        return dfwFirewallStatus;
    }

    public void setDfwFirewallStatus(String dfwFirewallStatus) {
        this.dfwFirewallStatus = dfwFirewallStatus;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }
}
