/*
 * Extends NSXFirewallRuleData with notes, a firewall type string and a stateful flag, and names
 * one field through FieldsEnum.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;

/**
 * Entity: NSXT firewall rule data.
 */
public class NSXTFirewallRuleData extends com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFirewallRuleData.config";
    private String notes;

    private String firewallType;
    /**
     * Primitive, so a rule reads as not stateful until setStateful(true) runs.
     */
    private boolean stateful;

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public boolean isStateful() {
        return stateful;
    }

    public void setStateful(boolean stateful) {
        this.stateful = stateful;
    }

    /**
     * getFieldName returns the string given to the constant, e.g. ASSOCIATEDFWRULES gives
     * "associatedFwRules".
     */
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
