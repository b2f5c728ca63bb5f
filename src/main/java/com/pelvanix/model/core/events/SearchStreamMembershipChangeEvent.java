package com.pelvanix.model.core.events;

/**
 * Event: search stream membership change event.
 */
public class SearchStreamMembershipChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SearchStreamMembershipChangeEvent";
}
