package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXT firewall config data.
 */
public class NSXTFirewallConfigData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFirewallConfigData.config";

    private Set<Reference> allRules = new LinkedHashSet<>();
    private String dfwFirewallStatus;
    private Set<Reference> firewallExclusions = new LinkedHashSet<>();
    private Set<Reference> ipCollections = new LinkedHashSet<>();
    private Set<Reference> rawServices = new LinkedHashSet<>();
    private int ruleCount;
    private Set<RuleSet> ruleSets = new LinkedHashSet<>();

    public Set<Reference> getAllRules() {
        return allRules;
    }

    public void setAllRules(Set<Reference> allRules) {
        this.allRules = allRules;
    }

    public String getDfwFirewallStatus() {
        return dfwFirewallStatus;
    }

    public void setDfwFirewallStatus(String dfwFirewallStatus) {
        this.dfwFirewallStatus = dfwFirewallStatus;
    }

    public Set<Reference> getFirewallExclusions() {
        return firewallExclusions;
    }

    public void setFirewallExclusions(Set<Reference> firewallExclusions) {
        this.firewallExclusions = firewallExclusions;
    }

    public Set<Reference> getIpCollections() {
        return ipCollections;
    }

    public void setIpCollections(Set<Reference> ipCollections) {
        this.ipCollections = ipCollections;
    }

    public Set<Reference> getRawServices() {
        return rawServices;
    }

    public void setRawServices(Set<Reference> rawServices) {
        this.rawServices = rawServices;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public Set<RuleSet> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(Set<RuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }
}
