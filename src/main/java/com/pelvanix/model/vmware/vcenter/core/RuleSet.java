/*
 * A rule set of a firewall: the rule references, the universal rules, per-rule applied-to and
 * direction maps, and its scope, type and sub-type. FirewallConfigData gathers the rules of its
 * rule sets, and filters them by type for its standard rules, so the rules and type fields here
 * feed its getAllRules and getStandardRules. cloneRuleSet makes a copy whose sets are new objects,
 * so adding or removing members in one set leaves the other unchanged.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical rule set as the programs store it in the config store.
 */
public class RuleSet extends BaseDataEntity {
    private Reference firewall;
    private Set<RuleDirectionMap> ruleDirectionMap = new HashSet<>();
    private Set<RulesAppliedToMap> ruleMKToAppliedToMap = new HashSet<>();
    /**
     * A HashSet, so a rule reference is held once; size counts this set alone and leaves out
     * universalRules.
     */
    private Set<Reference> rules = new HashSet<>();
    private ScopeType scope;
    private String subType;
    /**
     * FirewallConfigData.getStandardRules compares this with == against NSX_STANDARD, so a set
     * whose type is null never counts as standard.
     */
    private RuleSetType type;
    private Set<Reference> universalRules = new HashSet<>();

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public Set<RuleDirectionMap> getRuleDirectionMap() {
        return ruleDirectionMap;
    }

    public void setRuleDirectionMap(Set<RuleDirectionMap> ruleDirectionMap) {
        this.ruleDirectionMap = ruleDirectionMap;
    }

    public Set<RulesAppliedToMap> getRuleMKToAppliedToMap() {
        return ruleMKToAppliedToMap;
    }

    public void setRuleMKToAppliedToMap(Set<RulesAppliedToMap> ruleMKToAppliedToMap) {
        this.ruleMKToAppliedToMap = ruleMKToAppliedToMap;
    }

    public Set<Reference> getRules() {
        return rules;
    }

    public void setRules(Set<Reference> rules) {
        this.rules = rules;
    }

    public ScopeType getScope() {
        return scope;
    }

    public void setScope(ScopeType scope) {
        this.scope = scope;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public RuleSetType getType() {
        return type;
    }

    public void setType(RuleSetType type) {
        this.type = type;
    }

    public Set<Reference> getUniversalRules() {
        return universalRules;
    }

    public void setUniversalRules(Set<Reference> universalRules) {
        this.universalRules = universalRules;
    }

    public void addRule(Reference value) {
        getRules().add(value);
    }

    public void addRuleMKToAppliedToMap(RulesAppliedToMap value) {
        getRuleMKToAppliedToMap().add(value);
    }

    /** @return the number of rules in the set */
    public int size() {
        // Example: a set with rules {r1, r2} and universal rules {u1} has size 2.
        return rules.size();
    }

    /** @return a copy of the rule set whose collections can be changed without changing this one */
    public RuleSet cloneRuleSet() {
        // Copies the identity fields from the base class (guid, model key, name, manager) and the
        // single-valued fields as they are, so the firewall reference and scope objects are shared
        // with the original.
        RuleSet copy = new RuleSet();
        copy.setObjectGuid(getObjectGuid());
        copy.setModelKey(getModelKey());
        copy.setName(getName());
        copy.setManager(getManager());
        copy.setFirewall(firewall);
        copy.setScope(scope);
        copy.setSubType(subType);
        copy.setType(type);
        // Each collection is wrapped in a new HashSet, so adding or removing an entry in the copy
        // leaves this set unchanged, though the elements themselves, such as each
        // RulesAppliedToMap, are shared by both. A null collection here makes the copy throw
        // NullPointerException.
        copy.setRules(new HashSet<>(rules));
        copy.setUniversalRules(new HashSet<>(universalRules));
        copy.setRuleDirectionMap(new HashSet<>(ruleDirectionMap));
        copy.setRuleMKToAppliedToMap(new HashSet<>(ruleMKToAppliedToMap));
        return copy;
    }
}
