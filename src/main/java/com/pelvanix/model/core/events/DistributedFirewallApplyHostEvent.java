package com.pelvanix.model.core.events;

/**
 * Event: distributed firewall apply host event.
 */
public class DistributedFirewallApplyHostEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DistributedFirewallApplyHostEvent";
}
