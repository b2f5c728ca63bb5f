package com.pelvanix.model.core.events;

/**
 * Event: security tag membership change event.
 */
public class SecurityTagMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SecurityTagMembershipChangeEvent";
}
