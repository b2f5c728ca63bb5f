/*
 * Holds a firewall configuration: a description, a set of references to all its rules, an untyped
 * set of rule sets and one typed RuleSet. Each field is replaced through its setter and read back
 * as the same object.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSFirewallConfigData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSFirewallConfigData.config";
    private Set<Reference> allRules = new HashSet<>();
    private String description;
    /**
     * Elements are typed Object, so any kind of value can be stored here, and callers must check
     * the type when reading.
     */
    private Set<Object> ruleSets = new HashSet<>();
    private RuleSet ruleSet;

    public Set<Reference> getAllRules() {
        return allRules;
    }

    public void setAllRules(Set<Reference> allRules) {
        this.allRules = allRules;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<Object> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(Set<Object> ruleSets) {
        this.ruleSets = ruleSets;
    }

    public RuleSet getRuleSet() {
        return ruleSet;
    }

    public void setRuleSet(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }
}
