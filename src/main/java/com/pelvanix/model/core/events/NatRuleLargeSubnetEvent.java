package com.pelvanix.model.core.events;

/**
 * Event: nat rule large subnet event.
 */
public class NatRuleLargeSubnetEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NatRuleLargeSubnetEvent";
}
