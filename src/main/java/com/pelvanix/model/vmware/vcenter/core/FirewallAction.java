package com.pelvanix.model.vmware.vcenter.core;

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
