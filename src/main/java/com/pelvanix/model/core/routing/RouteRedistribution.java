/*
 * Pairs an on/off switch with the set of redistribution rules; the rule set starts empty and keeps
 * insertion order, and enabled reads false until set.
 */
package com.pelvanix.model.core.routing;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A route redistribution, as part of the model.
 */
public class RouteRedistribution {
    private boolean enabled;
    private Set<RouteRedistributionRule> rules = new LinkedHashSet<>();

    public Set<RouteRedistributionRule> getRules() {
        return rules;
    }

    public void setRules(Set<RouteRedistributionRule> rules) {
        this.rules = rules;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
