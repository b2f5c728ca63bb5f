package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.vmware.policymanager.firewall.Category;

public class NSXGlobalSecurityPolicy extends BaseDataEntity {
    private Category category;
    private String precedence;
    private String sectionId;
    private String sitePolicyFwSections;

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

    public String getSitePolicyFwSections() {
        return sitePolicyFwSections;
    }

    public void setSitePolicyFwSections(String sitePolicyFwSections) {
        this.sitePolicyFwSections = sitePolicyFwSections;
    }
}
