package com.pelvanix.model.core.events;

/**
 * Event: VTEP missing event.
 */
public class VTEPMissingEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VTEPMissingEvent";
}
