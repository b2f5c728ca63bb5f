package com.pelvanix.model.core.events.veriflow;

/**
 * Event: duplicate ipaddress event.
 */
public class DuplicateIPAddressEvent extends UnderlayDuplicatePropertyBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DuplicateIPAddressEvent";
}
