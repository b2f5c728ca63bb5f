package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

public class AWSFirewallConfigData extends BaseDataEntity {
    private String allRules;
    private String description;
    private Set<Object> ruleSets = new HashSet<>();

    public String getAllRules() {
        return allRules;
    }

    public void setAllRules(String allRules) {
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
}
