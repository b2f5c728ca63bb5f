package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The canonical firewall config data as the programs store it in the config store.
 */
public class FirewallConfigData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FirewallConfigData.config";
    private boolean enabled;
    private HashSet<Object> exclusionList;
    private Set<Reference> firewallExclusions = new HashSet<>();
    private Set<Reference> ipCollections = new HashSet<>();
    private Set<Reference> rawServices = new HashSet<>();
    private RuleSet ruleSet;
    private Set<RuleSet> ruleSets = new HashSet<>();
    private Set<Reference> standardRules = new HashSet<>();

    /** @return the rules of all the firewall's rule sets (none when it has no rule sets) */
    public Set<Reference> getAllRules() {
        if (ruleSets == null) {
            return new LinkedHashSet<>();
        }
        return ruleSets.stream().flatMap(set -> set.getRules().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public HashSet<Object> getExclusionList() {
        return exclusionList;
    }

    public void setExclusionList(HashSet<Object> exclusionList) {
        this.exclusionList = exclusionList;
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

    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /** Sets the rule set of a section kind and adds it to the firewall's rule sets. */
    public void setRuleSet(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
        ruleSets.add(ruleSet);
    }

    public Set<RuleSet> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(Set<RuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }

    /** @return the rules of the firewall's NSX_STANDARD rule sets (none when it has no rule sets) */
    public Set<Reference> getStandardRules() {
        if (ruleSets == null) {
            return new LinkedHashSet<>();
        }
        return ruleSets.stream().filter(set -> set.getType() == RuleSetType.NSX_STANDARD)
                .flatMap(set -> set.getRules().stream()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void setStandardRules(Set<Reference> standardRules) {
        this.standardRules = standardRules;
    }

    /** @return the firewall's rules (see getAllRules): the property a rule change of the firewall names "fwRule" */
    @com.fasterxml.jackson.annotation.JsonProperty("fwRule")
    public Set<Reference> getAllDistributedRules() {
        return getAllRules();
    }
}
