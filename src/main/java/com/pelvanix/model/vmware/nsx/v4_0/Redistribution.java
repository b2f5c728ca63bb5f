package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX redistribution object as the collector sends it, read from JSON.
 */
public class Redistribution {
    private boolean enabled;
    private Rules rules;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Rules getRules() {
        return rules;
    }

    public void setRules(Rules rules) {
        this.rules = rules;
    }

    /**
     * The NSX rules object as the collector sends it, read from JSON.
     */
    public static class Rules {
        private java.util.List<RuleType> rule = new java.util.ArrayList<>();

        public java.util.List<RuleType> getRule() {
            return rule;
        }

        public void setRule(java.util.List<RuleType> rule) {
            this.rule = rule;
        }
    }
}
