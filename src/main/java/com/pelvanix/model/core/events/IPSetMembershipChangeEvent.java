package com.pelvanix.model.core.events;

/**
 * Event: IP set membership change event.
 */
public class IPSetMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.IPSetMembershipChangeEvent";
}
