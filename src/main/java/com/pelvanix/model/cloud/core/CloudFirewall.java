/*
 * Holds one cloud firewall as config-store data: references to its rules and to the NICs and
 * subnets it is attached to, its provisioned state and region, and its rule sets. Each collection
 * starts empty, and every getter hands out the live collection, so adding to it changes this
 * entity.
 */
package com.pelvanix.model.cloud.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudFirewall extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudFirewall.config";
    /**
     * References to rules are held in a HashSet, so duplicates collapse by Reference equality and
     * no iteration order is kept.
     */
    private Set<Reference> allRules = new HashSet<>();
    private Set<Reference> associatedNics = new HashSet<>();
    private Set<Reference> associatedSubnets = new HashSet<>();
    private String provisionedState;
    private String region;
    /**
     * Unlike the other sets here, this is a LinkedHashSet, so rule sets iterate in the order they
     * were added.
     */
    private Set<RuleSet> ruleSets = new LinkedHashSet<>();

    public Set<Reference> getAllRules() {
        return allRules;
    }

    public void setAllRules(Set<Reference> allRules) {
        this.allRules = allRules;
    }

    public Set<Reference> getAssociatedNics() {
        return associatedNics;
    }

    public void setAssociatedNics(Set<Reference> associatedNics) {
        this.associatedNics = associatedNics;
    }

    public Set<Reference> getAssociatedSubnets() {
        return associatedSubnets;
    }

    public void setAssociatedSubnets(Set<Reference> associatedSubnets) {
        this.associatedSubnets = associatedSubnets;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<RuleSet> getRuleSets() {
        return ruleSets;
    }

    /**
     * Replaces the whole set rather than merging into it; passing a plain HashSet here loses the
     * insertion order that the default keeps.
     */
    public void setRuleSets(Set<RuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }
}
