package com.pelvanix.model.core.events;

/**
 * Event: security group membership change event.
 */
public class SecurityGroupMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SecurityGroupMembershipChangeEvent";
}
