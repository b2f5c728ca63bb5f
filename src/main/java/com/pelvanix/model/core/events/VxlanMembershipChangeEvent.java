package com.pelvanix.model.core.events;

/**
 * Event: vxlan membership change event.
 */
public class VxlanMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VxlanMembershipChangeEvent";
}
