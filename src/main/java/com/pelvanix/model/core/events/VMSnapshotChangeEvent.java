package com.pelvanix.model.core.events;

/**
 * Event: VM snapshot change event.
 */
public class VMSnapshotChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMSnapshotChangeEvent";
}
