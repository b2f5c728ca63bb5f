package com.pelvanix.model.core.events;

/**
 * Event: firewall rule properties change event.
 */
public class FirewallRulePropertiesChangeEvent extends EntityPropertiesChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FirewallRulePropertiesChangeEvent";
}
