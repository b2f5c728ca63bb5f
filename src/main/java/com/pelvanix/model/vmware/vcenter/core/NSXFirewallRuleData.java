package com.pelvanix.model.vmware.vcenter.core;

public class NSXFirewallRuleData extends BaseFirewallRule {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXFirewallRuleData.config";
    private String scopeType;
    private boolean universal;

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }
}
