package com.pelvanix.model.core.events;

/**
 * Event: vlan membership change event.
 */
public class VlanMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VlanMembershipChangeEvent";
}
