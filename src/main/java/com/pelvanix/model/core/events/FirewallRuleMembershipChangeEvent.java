package com.pelvanix.model.core.events;

/**
 * Event: firewall rule membership change event.
 */
public class FirewallRuleMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FirewallRuleMembershipChangeEvent";
}
