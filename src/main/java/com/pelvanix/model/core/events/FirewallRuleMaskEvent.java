/*
 * Describes one firewall rule masked by another. It holds references to the masked rule and the
 * masking rule, each paired with an int sequence number, and a boolean flag for multiple masking.
 * Each of the five values has its own getter and setter, and none is derived from another.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: firewall rule mask event.
 */
public class FirewallRuleMaskEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FirewallRuleMaskEvent";

    private boolean isMultiMasked;
    private Reference maskedFirewallRule;
    /**
     * Sequence numbers read 0 when never set. Nothing here checks them against the rules'
     * references or against each other.
     */
    private int maskedFirewallRuleSeqNum;
    private Reference maskingFirewallRule;
    private int maskingFirewallRuleSeqNum;

    public boolean getIsMultiMasked() {
        return isMultiMasked;
    }

    public void setIsMultiMasked(boolean isMultiMasked) {
        this.isMultiMasked = isMultiMasked;
    }

    public Reference getMaskedFirewallRule() {
        return maskedFirewallRule;
    }

    public void setMaskedFirewallRule(Reference maskedFirewallRule) {
        this.maskedFirewallRule = maskedFirewallRule;
    }

    public int getMaskedFirewallRuleSeqNum() {
        return maskedFirewallRuleSeqNum;
    }

    public void setMaskedFirewallRuleSeqNum(int maskedFirewallRuleSeqNum) {
        this.maskedFirewallRuleSeqNum = maskedFirewallRuleSeqNum;
    }

    public Reference getMaskingFirewallRule() {
        return maskingFirewallRule;
    }

    public void setMaskingFirewallRule(Reference maskingFirewallRule) {
        this.maskingFirewallRule = maskingFirewallRule;
    }

    public int getMaskingFirewallRuleSeqNum() {
        return maskingFirewallRuleSeqNum;
    }

    public void setMaskingFirewallRuleSeqNum(int maskingFirewallRuleSeqNum) {
        this.maskingFirewallRuleSeqNum = maskingFirewallRuleSeqNum;
    }
}
