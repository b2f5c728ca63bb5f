package com.pelvanix.model.core.events;

/**
 * Event: search stream membership problem event.
 */
public class SearchStreamMembershipProblemEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SearchStreamMembershipProblemEvent";
}
