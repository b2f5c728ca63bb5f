package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;

/**
 * Entity: NSXT firewall rule data.
 */
public class NSXTFirewallRuleData extends BaseFirewallRule {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFirewallRuleData.config";
    private String notes;

    private boolean anyAppliedTo;
    private String appliedTo;
    private String direction;
    private String firewallType;
    private String loggingEnabled;
    private ScopeType scopeType;
    private boolean stateful;

    public boolean isAnyAppliedTo() {
        return anyAppliedTo;
    }

    public void setAnyAppliedTo(boolean anyAppliedTo) {
        this.anyAppliedTo = anyAppliedTo;
    }

    public String getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(String appliedTo) {
        this.appliedTo = appliedTo;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public String getLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(String loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isStateful() {
        return stateful;
    }

    public void setStateful(boolean stateful) {
        this.stateful = stateful;
    }

    public enum FieldsEnum {
        ASSOCIATEDFWRULES("associatedFwRules");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

}
