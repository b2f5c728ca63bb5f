/*
 * Holds one NAT function as a data entity: a vrf reference and its rules, kept both as references
 * and as wrapped rule objects in two separate sets.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: nat function.
 */
public class NatFunction extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NatFunction.config";

    /**
     * The two rule sets are independent; setting or changing one never updates the other.
     */
    private Set<Reference> natRuleRefs = new LinkedHashSet<>();
    private Set<RuleWrapper> natRules = new LinkedHashSet<>();
    private Reference vrf;

    public Set<Reference> getNatRuleRefs() {
        return natRuleRefs;
    }

    public void setNatRuleRefs(Set<Reference> natRuleRefs) {
        this.natRuleRefs = natRuleRefs;
    }

    public Set<RuleWrapper> getNatRules() {
        return natRules;
    }

    public void setNatRules(Set<RuleWrapper> natRules) {
        this.natRules = natRules;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }
}
