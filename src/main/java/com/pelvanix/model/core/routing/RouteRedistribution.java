package com.pelvanix.model.core.routing;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A route redistribution, as part of the model.
 */
public class RouteRedistribution {
    private Set<RouteRedistributionRule> rules = new LinkedHashSet<>();

    public Set<RouteRedistributionRule> getRules() {
        return rules;
    }

    public void setRules(Set<RouteRedistributionRule> rules) {
        this.rules = rules;
    }
}
