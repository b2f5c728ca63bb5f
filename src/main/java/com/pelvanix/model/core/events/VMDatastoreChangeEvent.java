package com.pelvanix.model.core.events;

/**
 * Event: VM datastore change event.
 */
public class VMDatastoreChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMDatastoreChangeEvent";
}
