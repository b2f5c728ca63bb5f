package com.pelvanix.model.core.events;

/**
 * Event: hardware VTEP mismatch event.
 */
public class HardwareVTEPMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HardwareVTEPMismatchEvent";
}
