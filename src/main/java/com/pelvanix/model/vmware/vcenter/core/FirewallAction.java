package com.pelvanix.model.vmware.vcenter.core;

/**
 * The firewall action values the programs name.
 */
public enum FirewallAction {
    ACCEPT,
    ALLOW,
    DONT_REDIRECT;
    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
