package com.pelvanix.model.core.events;

/**
 * Event: hardware VTEP port down event.
 */
public class HardwareVTEPPortDownEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HardwareVTEPPortDownEvent";
}
