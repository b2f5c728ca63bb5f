package com.pelvanix.model.vmware.nsx.v4_0;

public class Redistribution {
    private boolean enabled;
    private String rules;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }
}
