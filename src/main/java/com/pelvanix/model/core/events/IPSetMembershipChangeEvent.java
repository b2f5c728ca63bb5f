package com.pelvanix.model.core.events;

/**
 * Event: ipset membership change event.
 */
public class IPSetMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.IPSetMembershipChangeEvent";

}
