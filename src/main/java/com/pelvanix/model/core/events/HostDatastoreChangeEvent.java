package com.pelvanix.model.core.events;

/**
 * Event: host datastore change event.
 */
public class HostDatastoreChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostDatastoreChangeEvent";
}
