/*
 * Event on NSXManagerBaseEvent that adds a firewall reference and a rule reference to the
 * inherited manager set. Both references are null until their setters run, and nothing checks that
 * the rule belongs to the firewall.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: NSX firewall default allow all rules event.
 */
public class NSXFirewallDefaultAllowAllRulesEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXFirewallDefaultAllowAllRulesEvent";

    private Reference firewall;
    private Reference rule;

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public Reference getRule() {
        return rule;
    }

    public void setRule(Reference rule) {
        this.rule = rule;
    }
}
