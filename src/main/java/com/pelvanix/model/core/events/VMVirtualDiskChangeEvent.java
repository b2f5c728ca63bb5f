package com.pelvanix.model.core.events;

/**
 * Event: VM virtual disk change event.
 */
public class VMVirtualDiskChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMVirtualDiskChangeEvent";
}
