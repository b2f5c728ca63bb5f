/*
 * Models a security policy defined at the global manager: its firewall category, precedence and
 * section id, and the site policy firewall sections it links to.
 */
package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vmware.policymanager.firewall.Category;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx global security policy as the programs store it in the config store.
 */
public class NSXGlobalSecurityPolicy extends BaseDataEntity {
    private Category category;
    /**
     * Precedence is a String, so comparing two policies by it uses text order, where 10 sorts
     * before 9, unless the caller parses it first.
     */
    private String precedence;
    private String sectionId;
    private Set<Reference> sitePolicyFwSections = new HashSet<>();

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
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

    public Set<Reference> getSitePolicyFwSections() {
        return sitePolicyFwSections;
    }

    public void setSitePolicyFwSections(Set<Reference> sitePolicyFwSections) {
        this.sitePolicyFwSections = sitePolicyFwSections;
    }

    /**
     * Adds to the current set through the getter; a repeated reference leaves the set unchanged.
     */
    public void addSitePolicyFwSection(Reference value) {
        getSitePolicyFwSections().add(value);
    }
}
