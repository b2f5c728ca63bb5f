package com.pelvanix.model.core.events;

/**
 * Event: ospf configuration mismatch event.
 */
public class OspfConfigurationMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.OspfConfigurationMismatchEvent";
}
