package com.pelvanix.model.core;

/**
 * A VM firewall runtime info, as part of the model.
 */
public class VMFirewallRuntimeInfo {
    private boolean excluded;

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }
}
