/*
 * Holds one policy manager firewall section as a mutable bean: its category, scope and precedence,
 * references to its rules and to a global security policy, and other names it is known by.
 * Accessors store and return values as given, without copying or validation.
 */
package com.pelvanix.model.vmware.firewall.policymanager;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.vmware.policymanager.firewall.Category;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy manager firewall section as the programs store it in the config store.
 */
public class PolicyManagerFirewallSection extends BaseDataEntity {
    private Category category;
    /**
     * A HashSet, so the rules it references carry no order here and an equal reference is held
     * once; the getter returns this live set.
     */
    private Set<Reference> firewallRules = new HashSet<>();
    private String firewallType;
    private Reference nsxGlobalSecurityPolicy;
    private Set<String> otherNames = new HashSet<>();
    /**
     * Kept as a string, so nothing here compares precedences numerically.
     */
    private String precedence;
    private String sectionId;
    private ScopeType scopeType;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Set<Reference> getFirewallRules() {
        return firewallRules;
    }

    /**
     * Replaces the set with the caller's own instance; passing null makes getFirewallRules return
     * null instead of an empty set.
     */
    public void setFirewallRules(Set<Reference> firewallRules) {
        this.firewallRules = firewallRules;
    }

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public Reference getNsxGlobalSecurityPolicy() {
        return nsxGlobalSecurityPolicy;
    }

    public void setNsxGlobalSecurityPolicy(Reference nsxGlobalSecurityPolicy) {
        this.nsxGlobalSecurityPolicy = nsxGlobalSecurityPolicy;
    }

    public Set<String> getOtherNames() {
        return otherNames;
    }

    public void setOtherNames(Set<String> otherNames) {
        this.otherNames = otherNames;
    }

    public String getPrecedence() {
        return precedence;
    }

    public void setPrecedence(String precedence) {
        this.precedence = precedence;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
