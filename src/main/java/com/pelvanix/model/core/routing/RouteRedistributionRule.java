/*
 * Describes one redistribution rule: an id, the sources it learns from and a Permit or Deny action
 * from RedistributionRuleAction, each null or empty until set.
 */
package com.pelvanix.model.core.routing;

import java.util.Set;
import java.util.LinkedHashSet;
/**
 * A route redistribution rule, as part of the model.
 */
public class RouteRedistributionRule {
    private String ruleId;
    /**
     * Starts empty and keeps insertion order; a source name added twice is kept once.
     */
    private Set<String> learnFrom = new LinkedHashSet<>();
    private RedistributionRuleAction action;

    public RedistributionRuleAction getAction() {
        return action;
    }

    public void setAction(RedistributionRuleAction action) {
        this.action = action;
    }

    public Set<String> getLearnFrom() {
        return learnFrom;
    }

    public void setLearnFrom(Set<String> learnFrom) {
        this.learnFrom = learnFrom;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
