package com.pelvanix.model.vmware.vcenter.core;

/**
 * The firewall action values the programs name.
 */
public enum FirewallAction {
    ACCEPT,
    ALLOW,
    DENY,
    DONT_REDIRECT,
    DROP,
    REJECT;
    // The action as vendors write it; compared without regard to case.
    private String action = name();

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The action a vendor names, matched on the constant's name without regard to case (e.g.
     * "Allow", "deny", "DROP").
     */
    public static FirewallAction getAction(String action) {
        return valueOf(action.toUpperCase(java.util.Locale.ROOT));
    }
}
