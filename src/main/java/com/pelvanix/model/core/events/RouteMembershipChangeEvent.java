package com.pelvanix.model.core.events;

/**
 * Event: route membership change event.
 */
public class RouteMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.RouteMembershipChangeEvent";
}
