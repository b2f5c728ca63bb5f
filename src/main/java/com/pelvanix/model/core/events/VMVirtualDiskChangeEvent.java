package com.pelvanix.model.core.events;

/**
 * Event: vmvirtual disk change event.
 */
public class VMVirtualDiskChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMVirtualDiskChangeEvent";

}
